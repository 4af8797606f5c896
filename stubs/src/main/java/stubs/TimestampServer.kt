// A stand-in for a public timestamping server (app.windows.timestamping-server), so Windows signing runs on this machine.
package stubs

import com.sun.net.httpserver.HttpServer
import hydraulic.cryptography.DelimitedBase64
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Date
import kotlin.io.path.absolute
import kotlin.io.path.writeText

/**
 * A legacy Authenticode timestamping server on the loopback address at [port] (0 picks a free one). It signs the
 * signature it's sent, with a key and self-signed [certificate] it makes when started.
 */
class TimestampServer(port: Int = 0) : AutoCloseable {
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    // Verifiers accept a timestamp only from a certificate whose one, critical, extended key usage is timestamping.
    val certificate: X509Certificate = JcaX509CertificateConverter().getCertificate(X500Name("CN=Timestamp Stand-in").let { name ->
        val notAfter = Date.from(Instant.now().plus(Duration.ofDays(3650)))
        // Self-signed, unlike a public timestamping server's certificate, so verifiers trust these
        // timestamps only once this certificate is trusted; main writes it out as PEM for that.
        JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()), Date(), notAfter, name, key.public)
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
            .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(JcaContentSignerBuilder("SHA256withRSA").build(key.private))
    })

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            val request = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(exchange.requestBody.readAllBytes()))
            val signature = ASN1OctetString.getInstance(ContentInfo.getInstance(request.getObjectAt(request.size() - 1)).content).octets
            val response = CMSSignedDataGenerator().apply {
                addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.private, certificate))
                addCertificate(JcaX509CertificateHolder(certificate))
            }.generate(CMSProcessableByteArray(signature), true)
            val body = Base64.getEncoder().encode(response.encoded)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)

    companion object {
        /** stubs/start TimestampServer PORT [CERT.pem]: serves until stopped, with its certificate written to CERT.pem. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TimestampServer(args[0].toInt())
            val pem = Path.of(args.getOrElse(1) { "timestamp-server.pem" }).absolute()
            pem.writeText(DelimitedBase64("CERTIFICATE", server.certificate.encoded).toASCII())
            println("Timestamping at ${server.url} with the certificate in $pem")
        }
    }
}
