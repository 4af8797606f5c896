package hydraulic.types.printables

/** A message for the user with a severity. Printers pick the decoration; [string] may be a MimeTypedString. */
sealed class Notice(val string: CharSequence) : CharSequence by string {
    class Info(string: CharSequence) : Notice(string)
    class Warning(string: CharSequence) : Notice(string)
    class Error(string: CharSequence) : Notice(string)

    /**
     * Printing a notice gives its text, not the subclass name; the subclass alone carries the
     * severity.
     */
    override fun toString(): String = string.toString()
}
