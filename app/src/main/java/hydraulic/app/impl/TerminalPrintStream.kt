/*
 * Renders arbitrary objects to the shared terminal through the standard PrintStream print and
 * println API. The print(Any?) and println(Any?) overloads pass their argument through convert.
 * That turns markdown-typed strings into Markdown, iterables into a packed grid or a bulleted
 * list, styled texts into their call result and notices into icon-prefixed widgets, and returns
 * anything else unchanged. The primitive, char array and String overloads skip conversion and
 * write straight to the terminal. Table and grid layout follow TerminalAccess.fancy, while the
 * constructor's fancy flag only picks emoji or word labels for notices.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.BorderType
import com.github.ajalt.mordant.rendering.OverflowWrap
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.Text

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.types.printables.Notice

import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

/**
 * Wrapper around a [PrintStream] that renders almost any object
 * in a readable format, including ansi colorization if possible.
 */
class TerminalPrintStream(stdErr: Boolean, private val fancy: Boolean) : PrintStream(if (stdErr) System.err else System.out) {
  /**
   * Every override below writes to this terminal rather than to the stream handed to the
   * PrintStream constructor.
   */
  private val terminal = TerminalAccess.terminal

  /**
   * Returns a Widget, a String or the original object, and print and println pick the terminal
   * overload from that.
   */
  private fun convert(obj: Any?): Any? {
    return when (obj) {
      null -> null
      is MimeTypedString if obj.mimeType() == "text/markdown" -> Markdown(obj.content().trim())
      is Iterable<*> if obj !is Path -> {
        if (TerminalAccess.fancy) renderIterable(terminal, obj) else obj.bulletedList()
      }

      is PatternStyledTerminalText -> obj.call()
      is Notice -> renderNotice(obj)

      else -> obj
    }
  }

  /**
   * Plain mode gets a word label such as "Error: ", or nothing at all for Info.
   */
  private fun emojiOr(emoji: String, fallback: String) = if (fancy) emoji else fallback

  private fun renderNotice(obj: Notice): Widget {
    val (icon, color) = when (obj) {
      is Notice.Error -> emojiOr("❌", "Error: ") to TextColors.red
      is Notice.Warning -> emojiOr("🔔", "Warning: ") to TextColors.yellow
      is Notice.Info -> emojiOr("💬", "") to null
    }
    // PRE keeps the line breaks of multi-line notices, while NORMAL lets single-line text reflow.
    val whitespace = if (obj.contains('\n')) Whitespace.PRE else Whitespace.NORMAL
    when (TerminalAccess.fancy) {
      true -> {
        return table {
          borderType = BorderType.BLANK
          outerBorder = false
          padding(0)
          body {
            // Markdown notices are rendered whole, with no title split or colouring.
            val message: Widget = if (obj.string is MimeTypedString) {
              Markdown(obj.toString().trim())
            } else {
              val str = obj.toString()
              val firstLine = str.substringBefore('\n')
              // Uses ". " in the first line if present, otherwise ": " before any period. For
              // "Build failed: missing key", the index is 12, so the title is "Build failed: " and
              // the content is "missing key".
              val colonIndex = firstLine.indexOf(". ").takeIf { it != -1 } ?: firstLine.substringBefore(".").indexOf(": ")
              val (title, content) = if (colonIndex != -1) {
                // The title keeps the separator and the following space (indices 0..colonIndex+1),
                // and content starts after that space.
                str.substring(0..(colonIndex + 1)) to str.substring(colonIndex + 2)
              } else if (str.indexOf('\n') != -1) {
                // With no separator, a multi-line notice uses its first line, plus a newline, as
                // the title.
                str.substringBefore('\n') + "\n" to str.substringAfter('\n', "")
              } else {
                str to ""
              }
              // Only Error and Warning carry a colour, so an Info title is just bold.
              val styledTitle = TextStyles.bold(color?.let { it(title) } ?: title)
              Text((TextStyles.bold(styledTitle) + content).replace("\r", ""), whitespace)
            }
            row(Text(icon), message)
          }
        }
      }

      // Plain output joins the label and the notice text with no separator.
      false -> return Text(icon + obj, whitespace)
    }
  }

  private fun renderIterable(terminal: Terminal, obj: Iterable<*>): Widget {
    data class Renderable(
      val text: String,
      val style: TextStyle? = null
    )

    val renderables: List<Renderable> = obj.mapTo(mutableListOf<Renderable>()) { item ->
      if (item is Path) {
        // Failures, such as a missing file or a filesystem without POSIX permissions, count as not
        // hidden and not executable.
        val hidden = runCatching { Files.isHidden(item) }.getOrElse { false }
        val executable = runCatching {
          Files.getPosixFilePermissions(item, LinkOption.NOFOLLOW_LINKS).contains(PosixFilePermission.OWNER_EXECUTE)
        }.getOrElse { false }
        val directory = Files.isDirectory(item)
        val name = item.fileName.toString()
        val style = TextStyle(
          color = if (directory) TextColors.brightBlue else if (executable) TextColors.brightGreen else null,
          bold = directory,
          dim = hidden
        )
        Renderable(name, style)
      } else {
        Renderable(item.toString())
      }
    }
    // Items are sorted by their unstyled text, and words too wide for a cell are cut with an
    // ellipsis.
    val words = renderables.sortedBy { it.text }.map { Text(it.style?.let { style -> it.text.let { style(it) } } ?: it.text, overflowWrap = OverflowWrap.ELLIPSES) }
    // Every cell is assumed to be as wide as the widest word, capped at the terminal width, and 0
    // for an empty iterable.
    var longestString = words.maxOfOrNull { it.measure(terminal).min } ?: 0
    if (longestString > terminal.info.width) {
      longestString = terminal.info.width
    }
    // Packs as many cells into each row as fit in the terminal width, always at least one.
    return grid {
      val iter = words.iterator()
      while (iter.hasNext()) {
        var widthSoFar = 0
        row {
          // At width 80 with longest 20, cells are added at 0, 20 and 40, then stop at 60 because
          // 60+20 is not below 80, so each row holds 3. The first cell is always taken, so rows
          // never come out empty.
          while ((widthSoFar == 0 || widthSoFar + longestString < terminal.info.width) && iter.hasNext()) {
            cell(iter.next()) {
              padding(0, 2, 0, 0)
            }
            widthSoFar += longestString
          }
        }
      }
    }
  }

  override fun print(obj: Any?) {
    val element = convert(obj)
    // Both branches look identical, but the smart cast sends widgets to the terminal's Widget
    // overload.
    if (element is Widget) {
      terminal.print(element)
    } else {
      terminal.print(element)
    }
  }

  override fun print(s: String?) {
    // A string ending in a newline goes through println.
    if (s?.endsWith('\n') == true) {
      terminal.println(s)
    } else {
      terminal.print(s)
    }
  }

  override fun print(b: Boolean) = terminal.print(b)

  override fun print(c: Char) = terminal.print(c)

  override fun print(i: Int) = terminal.print(i)

  override fun print(l: Long) = terminal.print(l)

  override fun print(f: Float) = terminal.print(f)

  override fun print(d: Double) = terminal.print(d)

  override fun print(s: CharArray) = terminal.print(s)

  override fun println() = terminal.println()

  override fun println(x: Boolean) = terminal.println(x)

  override fun println(x: Char) = terminal.println(x)

  override fun println(x: Int) = terminal.println(x)

  override fun println(x: Long) = terminal.println(x)

  override fun println(x: Float) = terminal.println(x)

  override fun println(x: Double) = terminal.println(x)

  override fun println(x: CharArray) = terminal.println(x)

  override fun println(x: String?) = terminal.println(x)

  override fun println(obj: Any?) {
    val element = convert(obj)
    if (element is Widget) {
      terminal.println(element)
    } else {
      terminal.println(element)
    }
  }
}
