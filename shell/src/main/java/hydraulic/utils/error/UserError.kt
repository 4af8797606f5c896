package hydraulic.utils.error

/**
 * An error caused by something the user did or must fix, e.g. bad config. Its [message] is shown to the user as is, without
 * a stack trace, so it must say what is wrong and ideally what to do about it.
 */
open class UserError(override val message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Takes the cause's message, or its toString when it has none, so message is never null.
     */
    constructor(cause: Throwable) : this(cause.message ?: cause.toString(), cause)

    companion object {
        /** Throws a [UserError] with the given message if [condition] is false. */
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }

        /** Returns [value], or throws a [UserError] with the given message if it's null. */
        @JvmStatic
        fun <T : Any> verifyNotNull(value: T?, message: String): T = value ?: throw UserError(message)
    }
}
