/*
 * Routes Mordant's print requests to a chosen PrintStream and fixes the terminal's capabilities
 * once, at construction. When detection reports non-interactive output, it swaps in a fixed
 * 500×500 profile with no ANSI styling, so redirected output stays plain. The fancy flag simply
 * copies the final profile's interactivity. forStdErr returns a second instance that targets
 * stderr.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.PrintRequest
import com.github.ajalt.mordant.terminal.TerminalDetection
import com.github.ajalt.mordant.terminal.TerminalInfo
import com.github.ajalt.mordant.terminal.TerminalInterface

import java.io.PrintStream

internal class RedirectingTerminalInterface(
   private val toStream: PrintStream,
   private val stdErr: PrintStream
) : TerminalInterface {
   override val info: TerminalInfo
   val fancy: Boolean

   init {
      // The first argument is true only when this instance writes to the same stream as stdErr, as
      // the instance from forStdErr does.
      this.info = TerminalDetection.detectTerminal(toStream == stdErr, null, null, null, null, null).let {
         if (it.outputInteractive) {
            it
         } else {
            TerminalInfo(
               width = 500,
               height = 500,
               ansiLevel = AnsiLevel.NONE,
               ansiHyperLinks = false,
               outputInteractive = false,
               inputInteractive = false,
               crClearsLine = false,
            )
         }
      }
      this.fancy = info.outputInteractive
   }

   override fun completePrintRequest(request: PrintRequest) {
      if (request.trailingLinebreak) {
         // An empty line with a trailing break prints just a newline.
         if (request.text.isEmpty()) {
            toStream.println()
         } else {
            toStream.println(request.text)
         }
      } else {
         toStream.print(request.text)
      }
   }

   override fun forStdErr(): TerminalInterface {
      // Passing stdErr twice makes the detection check in init compare equal.
      return RedirectingTerminalInterface(stdErr, stdErr)
   }
}
