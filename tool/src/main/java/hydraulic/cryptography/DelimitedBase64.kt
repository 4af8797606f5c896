package hydraulic.cryptography

import java.util.Base64

/** Bytes in the PEM text form: base64 in 64 character lines between `-----BEGIN label-----` and `-----END label-----`. */
class DelimitedBase64(val label: String, val bytes: ByteArray) {
    /**
     * The MIME encoder puts no separator after its last line, hence the newline before END.
     */
    fun toASCII(): String =
        "-----BEGIN $label-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes) + "\n-----END $label-----\n"
}
