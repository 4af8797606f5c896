/*
 * Builds one shared Terminal, decides whether styled output is allowed, and then replaces
 * System.out and System.err with TerminalPrintStream instances.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.utils.os.CurrentOperatingSystem

object TerminalAccess {
   private val terminalInterface: RedirectingTerminalInterface = RedirectingTerminalInterface(System.out, System.err)
   val terminal: Terminal = Terminal(terminalInterface = terminalInterface)
   /**
    * On Windows, a set WT_SESSION is required before detection counts at all.
    */
   val fancy = if (CurrentOperatingSystem.isRunningOnWindows() && System.getenv("WT_SESSION") == null) {
      // this means we're running on Windows but haven't launched the app via Windows Terminal
      false
   } else terminalInterface.fancy

   init {
      if (fancy) {
         terminal.info.updateTerminalSize()
      }
      // terminalInterface captured the original streams before this point, so the Terminal keeps
      // writing to them.
      System.setOut(TerminalPrintStream(false, fancy))
      System.setErr(TerminalPrintStream(true, fancy))
   }
}
