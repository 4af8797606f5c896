package hydraulic.kotlin.utils.text

enum class CasingStyle {
    /** `MyCoolProject` */
    PASCAL_CASE,
    /** `myCoolProject` */
    CAMEL_CASE
}

/**
 * Whether a word boundary lies before index [i]: an upper case letter after a lower case letter or digit, or the last upper
 * case letter of an acronym run when a lower case letter follows it (`XMLParse` → `XML`, `Parse`).
 */
private fun CharSequence.isWordStart(i: Int): Boolean {
    if (i == 0 || !this[i].isUpperCase()) return false
    val prev = this[i - 1]
    // A digit ends a word only before an upper case letter, so `sha256Hash` becomes `sha256-hash`.
    if (prev.isLowerCase() || prev.isDigit()) return true
    // In `XMLParse`, index 3 is 'P': it follows 'L' and precedes 'a', so the boundary falls before
    // it and `XML` stays whole.
    return prev.isUpperCase() && i + 1 < length && this[i + 1].isLowerCase()
}

private fun String.splitRunTogetherWords(separator: String): String = buildString {
    val s = this@splitRunTogetherWords
    for (i in s.indices) {
        if (s.isWordStart(i)) append(separator)
        append(s[i])
    }
}

/**
 * Converts a camelCase property name to a kebab-case config key: `timestampingServer` → `timestamping-server`. An acronym
 * counts as one word (`baseURL` → `base-url`) and digits stay with the word before them.
 */
fun String.toKebabCase(): String = splitRunTogetherWords("-").lowercase()

/** Converts `my-cool-project` to `MyCoolProject` or `myCoolProject`. */
fun fromKebabCaseTo(s: String, style: CasingStyle): String {
    // Empty pieces from doubled or edge hyphens are dropped, so `-my--project-` gives `MyProject`.
    val pascal = s.split('-').filter { it.isNotEmpty() }.joinToString("") { word -> word.replaceFirstChar { it.uppercaseChar() } }
    return when (style) {
        CasingStyle.PASCAL_CASE -> pascal
        CasingStyle.CAMEL_CASE -> pascal.replaceFirstChar { it.lowercaseChar() }
    }
}

/** `MyCoolProject` → `My Cool Project`, keeping acronyms together: `XMLParse` → `XML Parse`. */
fun String.withSpacesBetweenRunTogetherWords(): String = splitRunTogetherWords(" ")
