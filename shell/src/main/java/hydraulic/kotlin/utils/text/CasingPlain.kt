package hydraulic.kotlin.utils.text

/** Plain form of [String.toKebabCase]. */
fun toKebabCase(s: String): String = s.toKebabCase()

/** Plain form of [String.withSpacesBetweenRunTogetherWords]. */
fun withSpacesBetweenRunTogetherWords(s: String): String = s.withSpacesBetweenRunTogetherWords()
