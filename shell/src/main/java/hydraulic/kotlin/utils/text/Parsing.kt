package hydraulic.kotlin.utils.text

/** Replaces the text of capture group [groupIndex] in every match with [transform] of it, keeping the rest of the match. */
fun Regex.replaceGroupMatch(input: CharSequence, groupIndex: Int, transform: (String) -> String): CharSequence =
    replace(input) { match ->
        val group = match.groups[groupIndex] ?: return@replace match.value
        // Group ranges index the whole input, so they are shifted to index match.value. For a
        // match at 10..15 with group 12..13, start is 2 and end is 4. A group that didn't take
        // part leaves the match as it was.
        val start = group.range.first - match.range.first
        val end = group.range.last + 1 - match.range.first
        match.value.substring(0, start) + transform(group.value) + match.value.substring(end)
    }

/** Splits `link -> target` into its two sides, trimmed if [trim] is set. Throws [IllegalArgumentException] unless there is exactly one arrow. */
fun String.splitArrow(trim: Boolean): Pair<String, String> {
    // `a -> b -> c` gives three parts and is refused, as is text with no arrow.
    val parts = split("->")
    require(parts.size == 2) { "Expected 'a -> b' but got '$this'" }
    val (a, b) = if (trim) parts.map { it.trim() } else parts
    // Without trim, spaces are content, so `a -> b` gives `a ` and ` b`.
    require(a.isNotEmpty() && b.isNotEmpty()) { "Expected 'a -> b' but got '$this'" }
    return a to b
}

/**
 * Splits a command line into words like a shell does: whitespace separates words, and text in single or double quotes is kept
 * together with the quotes removed. Each word is passed to [mapper] along with the quote character used in it (null if none),
 * e.g. to expand `~` only in unquoted words. Backslashes are not interpreted.
 */
fun String.splitQuoted(mapper: (Pair<String, Char?>) -> String = { it.first }): List<String> {
    val words = ArrayList<String>()
    val word = StringBuilder()
    var inWord = false
    var quote: Char? = null      // The quote we're inside, if any.
    var usedQuote: Char? = null  // The quote used anywhere in the current word.
    for (c in this) {
        when {
            // Only the opening quote closes, so `'it"s'` gives `it"s`.
            quote != null && c == quote -> quote = null
            quote != null -> word.append(c)
            // An empty pair of quotes still makes a word, so `''` yields an empty string.
            c == '"' || c == '\'' -> { quote = c; usedQuote = c; inWord = true }
            c.isWhitespace() -> if (inWord) {
                // When a word mixes quote kinds, the last one used is reported: `"a"'b'` gives
                // `ab` with `'`.
                words += mapper(word.toString() to usedQuote)
                word.clear(); inWord = false; usedQuote = null
            }
            else -> { word.append(c); inWord = true }
        }
    }
    require(quote == null) { "Unterminated $quote quote in: $this" }
    if (inWord) words += mapper(word.toString() to usedQuote)
    return words
}

/**
 * Bash style brace expansion: `a{b,c}d` gives `abd`, `acd`. Braces nest, e.g. `Apple{RootCA-G{2,3},{Inc,Computer}RootCertificate}.cer`
 * gives AppleRootCA-G2.cer, AppleRootCA-G3.cer, AppleIncRootCertificate.cer and AppleComputerRootCertificate.cer in that order.
 * Braces holding no comma are left as they are.
 */
fun braceExpandToSequence(pattern: String): Sequence<String> = sequence {
    var i = pattern.indexOf('{')
    while (i >= 0) {
        // Find the matching close brace and the commas directly inside this pair.
        var depth = 0
        val commas = ArrayList<Int>()
        var close = -1
        for (j in i until pattern.length) {
            when (pattern[j]) {
                '{' -> depth++
                '}' -> if (--depth == 0) { close = j; break }
                ',' -> if (depth == 1) commas += j
            }
        }
        // An unmatched `{` ends the search, and the pattern is yielded unchanged.
        if (close < 0) break
        if (commas.isNotEmpty()) {
            val prefix = pattern.substring(0, i)
            val suffix = pattern.substring(close + 1)
            // The bounds are the opening brace, each comma and the closing brace. For `{b,c}` they
            // are 0, 2 and 4, giving `b` and `c`.
            val bounds = listOf(i) + commas + close
            for (k in 0 until bounds.size - 1) {
                val alternative = pattern.substring(bounds[k] + 1, bounds[k + 1])
                // Alternatives vary slowest, so `{a,b}{1,2}` gives a1, a2, b1, b2.
                for (a in braceExpandToSequence(alternative))
                    for (s in braceExpandToSequence(suffix)) yield(prefix + a + s)
            }
            return@sequence
        }
        // A pair without a top-level comma stays literal. The search resumes at the next `{`,
        // which may lie inside that pair.
        i = pattern.indexOf('{', i + 1)
    }
    yield(pattern)
}
