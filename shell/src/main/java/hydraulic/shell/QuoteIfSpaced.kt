package hydraulic.shell

/**
 * Quote the given string if it contains a space, so it can be shown as a single command line argument.
 */
internal object QuoteIfSpaced : (String) -> CharSequence {
    /**
     * Only a space triggers quoting; tabs and embedded quotes are left as they are.
     */
    override fun invoke(element: String): CharSequence =
        if(element.contains(" ")) "\"$element\"" else element
}
