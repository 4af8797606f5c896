package hydraulic.conveyor.config.views

import java.nio.file.Path

/**
 * Two spellings of the same prefix, with and without the hyphen.
 */
const val SELF_SIGNING_PREFIX_HYPHENATED = "self-signed by "

const val SELF_SIGNING_PREFIX_UNHYPHENATED = "self signed by "

/**
 * The key settings of an OS section. [signingKey] is "derived" (from the root key) or the path of a key file,
 * [certificate] the path of a certificate file or "self signed by <X.500 name>".
 */
interface KeyConfig {
    val signingKey: String
    val certificate: String
    val signingKeyAsPath: Path
    val certificateAsPath: Path

    val isSelfSigned: Boolean
        get() = certificate.startsWith(SELF_SIGNING_PREFIX_HYPHENATED, ignoreCase = true) || certificate.startsWith(SELF_SIGNING_PREFIX_UNHYPHENATED, ignoreCase = true)

    /** The X.500 name after the self-signing prefix, or null if the certificate isn't self-signed. */
    val selfSignedSubject: String?
        get() = if (isSelfSigned) certificate.substring(SELF_SIGNING_PREFIX_HYPHENATED.length) else null
}
