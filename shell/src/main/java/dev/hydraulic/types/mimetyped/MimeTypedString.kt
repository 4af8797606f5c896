package dev.hydraulic.types.mimetyped

/** Text tagged with the MIME type of its content, so that printers can render e.g. markdown. [toString] gives the raw content. */
class MimeTypedString(private val mimeType: String, private val content: String) : CharSequence by content {
    fun mimeType(): String = mimeType
    fun content(): String = content

    /**
     * The MIME type is part of equality, so this never equals a plain String with the same text,
     * nor the same text under another type.
     */
    override fun equals(other: Any?): Boolean = other is MimeTypedString && other.mimeType == mimeType && other.content == content
    override fun hashCode(): Int = mimeType.hashCode() * 31 + content.hashCode()
    override fun toString(): String = content

    companion object {
        @JvmStatic
        fun markdown(s: String): MimeTypedString = MimeTypedString("text/markdown", s)
    }
}
