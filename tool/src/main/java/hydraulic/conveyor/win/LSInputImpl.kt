/*
 * Wraps a fixed identifier and in-memory text as a DOM Load and Save LSInput, so a parser or
 * resource resolver can read that text directly. Only the public ID and string data carry values,
 * and the other readable getters return null.
 */
package hydraulic.conveyor.win

import java.io.InputStream
import java.io.Reader
import org.w3c.dom.ls.LSInput

/**
 * Both constructor values are read-only, so each instance always reports the same public ID and
 * text.
 */
internal class LSInputImpl(val id: String, val data: String) : LSInput {

    override fun getCharacterStream(): Reader? = null

    override fun getPublicId(): String = id

    override fun setCharacterStream(characterStream: Reader?) {
        TODO("Not yet implemented")
    }

    override fun getSystemId(): String? = null

    override fun setSystemId(systemId: String?) {
        TODO("Not yet implemented")
    }

    override fun getByteStream(): InputStream? = null

    override fun setByteStream(byteStream: InputStream?) {
        TODO("Not yet implemented")
    }

    override fun setPublicId(publicId: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Under the LSInput contract, string data is read when the character and byte streams are
     * null, which they always are here.
     */
    override fun getStringData(): String = data

    override fun getBaseURI(): String? = null

    override fun setStringData(stringData: String?) {
        TODO("Not yet implemented")
    }

    override fun setBaseURI(baseURI: String?) {
        TODO("Not yet implemented")
    }

    override fun getEncoding(): String? = null

    override fun setEncoding(encoding: String?) {
        TODO("Not yet implemented")
    }

    override fun getCertifiedText(): Boolean {
        TODO("Not yet implemented")
    }

    override fun setCertifiedText(certifiedText: Boolean) {
        TODO("Not yet implemented")
    }
}
