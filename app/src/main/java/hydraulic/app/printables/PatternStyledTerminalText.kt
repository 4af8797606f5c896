/*
 * Wraps text as a CharSequence whose reads go straight to the unstyled original, so toString and
 * length ignore styling. It also holds a mutable map from regex patterns to capture-group
 * stylings. call() builds the styled string by running each pattern's stylings in sequence.
 */
package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.TextStyle

import hydraulic.kotlin.utils.text.replaceGroupMatch

import java.util.concurrent.Callable
import java.util.regex.Pattern

class PatternStyledTerminalText @JvmOverloads constructor(private val text: CharSequence, styles: Map<Pattern, Set<MatchStyling>> = emptyMap()) : CharSequence, Callable<String> {
   constructor(text: CharSequence, pattern: Pattern, style: MatchStyling) : this(text, mapOf(pattern to setOf(style)))
   constructor(text: CharSequence, pattern: Pattern, styles: Set<MatchStyling>) : this(text, mapOf(pattern to styles))

   override val length: Int
      get() = text.length

   /**
    * Copies into a new mutable map, so later additions don't change the caller's map.
    */
   val styles = mutableMapOf(*(styles.map { it.key to it.value }.toTypedArray()))

   override fun get(index: Int): Char {
      return text[index]
   }

   override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
      return text.subSequence(startIndex, endIndex)
   }

   override fun toString(): String {
      return text.toString()
   }

   override fun call(): String {
      // Each styling runs on the previous result, so later patterns match already-styled text, not
      // the plain text.
      return styles.entries.fold(this as CharSequence) { acc, (pattern, styling) ->
         val regex = pattern.toRegex()
         styling.fold(acc) { acc, s -> regex.replaceGroupMatch(acc, s.groupIndex) { s.style(it) } }
      }.toString()
   }

   data class MatchStyling(val groupIndex: Int, val style: TextStyle)
}
