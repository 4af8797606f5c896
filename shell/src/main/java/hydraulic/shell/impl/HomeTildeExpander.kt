package hydraulic.shell.impl

import hydraulic.utils.os.OperatingSystemPaths

/** Substitute a leading `~` with the user home when the word is not quoted. */
internal object HomeTildeExpander : (Pair<String, Char?>) -> String {
    override fun invoke(part: Pair<String, Char?>): String {
        val (word, quote) = part
        // Only an unquoted leading tilde expands; "~/x" becomes home plus "/x", and "~user"
        // becomes home plus "user".
        return if (word.startsWith("~") && quote == null) {
            "${OperatingSystemPaths.home}${word.drop(1)}"
        } else {
            word
        }
    }
}
