package hydraulic.shell.impl

/** Wrap tokens containing spaces in double quotes. */
internal object SpaceQuoter : (String) -> CharSequence {
    override fun invoke(element: String): CharSequence {
        // Only spaces trigger quoting; tabs and embedded double quotes pass through unescaped.
        return if (element.contains(' ')) {
            "\"$element\""
        } else {
            element
        }
    }
}
