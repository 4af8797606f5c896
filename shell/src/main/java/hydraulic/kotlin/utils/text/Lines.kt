package hydraulic.kotlin.utils.text

/** One line per item, each starting with a bullet. */
fun <T> Iterable<T>.bulletedList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString("\n") { "• ${transform(it)}" }

/** Plain form of [Iterable.bulletedList]. */
fun bulletedList(items: Iterable<*>): String = items.bulletedList()

/** Like [joinToString] but with a newline as the default separator. */
fun <T> Iterable<T>.joinToLines(separator: CharSequence = "\n", prefix: CharSequence = "", postfix: CharSequence = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString(separator, prefix, postfix, transform = transform)

/** Like [joinToString] but with a newline as the default separator. */
fun <T> Sequence<T>.joinToLines(separator: CharSequence = "\n", prefix: CharSequence = "", postfix: CharSequence = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString(separator, prefix, postfix, transform = transform)

/** Splits on \r\n, \n or \r. */
fun String.splitToLineList(): List<String> = lines()

/** Splits lazily on \r\n, \n or \r. */
fun String.splitToLineSequence(): Sequence<String> = lineSequence()

/** Returns the string unchanged if it fits in [maxLength] characters, else its first [maxLength] characters plus [suffix]. */
fun String.truncate(maxLength: Int, suffix: String): String = if (length <= maxLength) this else take(maxLength) + suffix

/** Converts \r\n and lone \r line endings to \n. */
fun String.toUNIXLineEndings(): String = replace("\r\n", "\n").replace('\r', '\n')
