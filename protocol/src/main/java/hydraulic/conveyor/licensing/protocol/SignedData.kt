/*
 * Wraps a protobuf-encoded payload together with an Ed25519 signature and the signer's public key.
 * Every construction, including the one during deserialization, verifies the signature against
 * that embedded key. sign encodes the object, signs those bytes and then encodes the whole
 * envelope. load decodes the envelope, which runs the signature check, then rejects any key
 * outside the caller's set, and only after that decodes the payload as T. A valid signature proves
 * only that the payload matches the embedded key, so accepting the signer depends on
 * checkPublicKeyIsIn.
 */
package hydraulic.conveyor.licensing.protocol

import java.security.KeyFactory
import java.security.KeyPair
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.serializer

@Serializable
class SignedData private constructor (
    @ProtoNumber(1) val bytes: ByteArray,
    @ProtoNumber(2) private val signature: ByteArray,
    @ProtoNumber(3) private val publicKeyBytes: ByteArray,
    @Transient val publicKey: PublicKey = run {
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        val keyFactory = KeyFactory.getInstance("Ed25519")
        keyFactory.generatePublic(keySpec)
    }
) {
    init {
        // Reject data whose signature doesn't match the embedded key.
        val sig = Signature.getInstance(publicKey.algorithm)
        sig.initVerify(publicKey)
        sig.update(bytes)
        if (!sig.verify(signature))
            throw SignatureException("Signature didn't verify.")
    }

    // This does no key check of its own; only the signature check made at construction has
    // happened.
    inline fun <reified T> unwrap(): T {
        return licenseProtobufs.decodeFromByteArray(serializer<T>(), bytes)
    }

    fun checkPublicKeyIsIn(expectedPublicKeys: Set<PublicKey>): SignedData {
        // An empty set rejects every key.
        if (publicKey !in expectedPublicKeys) throw WrongKeyException()
        return this
    }

    companion object {
        inline fun <reified T : Any> sign(obj: T, keyPair: KeyPair): ByteArray =
            sign(obj, kotlinx.serialization.serializer<T>(), keyPair)

        /**
         * The result is the encoded envelope, not the payload alone, so receivers must read it
         * through load.
         */
        fun <T : Any> sign(obj: T, strategy: SerializationStrategy<T>, keyPair: KeyPair): ByteArray {
            val dataBytes = licenseProtobufs.encodeToByteArray(strategy, obj)
            val sig = Signature.getInstance(keyPair.private.algorithm)
            sig.initSign(keyPair.private)
            sig.update(dataBytes)
            val signatureBytes = sig.sign()
            // Constructing the envelope re-runs the init check against the signature just made.
            val data = SignedData(dataBytes, signatureBytes, keyPair.public.encoded)
            val strategy = licenseProtobufs.serializersModule.serializer<SignedData>()
            return licenseProtobufs.encodeToByteArray(strategy, data)
        }

        /**
         * The steps run in this order: decoding the envelope verifies the signature, then the key
         * check runs, then the payload is decoded. A failure throws SignatureException or
         * WrongKeyException before T is built.
         */
        inline fun <reified T> load(bytes: ByteArray, expectedPublicKeys: Set<PublicKey>): T {
            val strategy = licenseProtobufs.serializersModule.serializer<SignedData>()
            val data: SignedData = licenseProtobufs.decodeFromByteArray(strategy, bytes)
            data.checkPublicKeyIsIn(expectedPublicKeys)
            return licenseProtobufs.decodeFromByteArray(serializer<T>(), data.bytes)
        }
    }

    class WrongKeyException : RuntimeException("Signed with non-whitelisted public key.")
}
