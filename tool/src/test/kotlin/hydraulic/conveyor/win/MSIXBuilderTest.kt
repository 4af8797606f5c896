/*
 * Builds MSIX packages with MSIXBuilder and reopens them with jsign's APPXFile. A fixed Manifest
 * implementation supplies the package metadata, and toXML renders it for a publisher and two sets
 * of executable paths. validateMSIXManifest returns the same text for a valid manifest and throws
 * UserError otherwise. The first test packages, signs and timestamps an app folder against a local
 * TimestampServer, then verifies the signature and the countersignature with Bouncy Castle. The
 * second test gives no manifest and checks that the AppxManifest.xml already in the folder is
 * packaged.
 */
package hydraulic.conveyor.win

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.cryptography.CryptographicFiles
import hydraulic.utils.error.UserError
import net.jsign.DigestAlgorithm
import net.jsign.appx.APPXFile
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.cms.SignedData
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.TimestampServer
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.time.Instant
import javax.security.auth.x500.X500Principal
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class MSIXBuilderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only the version and the two texts can be overridden, so each case varies just those and
     * keeps the rest fixed.
     */
    private class Manifest(
        override val versionQuad: String = "1.2.3.0",
        override val displayName: String = "Sample App",
        override val description: String? = "A sample & its tools",
    ) : MSIXManifest {
        override val cpu = CPUArchitectures.AMD64
        override val identityName = "com.example.SampleApp"
        override val vendor = "Example"
        override val minVersion = "10.0.17763.0"
        override val maxVersionTested = "10.0.22621.0"
        override val languages = setOf("en-us")
        override val capabilities = setOf("rescap:runFullTrust", "internetClient")
        override val extensionsXML: String? = null
        override val backgroundColor = "transparent"
        override val codePage = "UTF-8"
    }

    @Test
    fun `an app folder is packaged and signed with a manifest that validates`() {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val cert = CryptographicFiles.generateSelfSignedCertificate("CN=Example Ltd, O=Example, C=GB", key, Instant.now())
        val manifest = Manifest().toXML(cert.subjectX500Principal, setOf("bin\\Sample App.exe"), setOf("bin\\sample-cli.exe"))
        assertEquals(manifest, validateMSIXManifest(manifest))
        // The publisher is written from the certificate subject in reverse order: "CN=Example Ltd,
        // O=Example, C=GB" becomes "C=GB, O=Example, CN=Example Ltd".
        assertTrue("""Publisher="C=GB, O=Example, CN=Example Ltd"""" in manifest, manifest)
        // The ampersand in the description is XML-escaped.
        assertTrue("<Description>A sample &amp; its tools</Description>" in manifest, manifest)
        // Percent signs in the app's texts are written as they are.
        val percent = Manifest(displayName = "100% Sample", description = "Cuts 50% off").toXML(cert.subjectX500Principal, setOf("app.exe"), setOf("tool.exe"))
        assertEquals(percent, validateMSIXManifest(percent))
        assertTrue("<DisplayName>100% Sample</DisplayName>" in percent && """DisplayName="100% Sample (tool.exe)" Description="Cuts 50% off"""" in percent, percent)

        val app = dir.resolve("app")
        app.resolve("bin").createDirectories()
        // The bytes repeat every 251, so this 200,000-byte file is not one repeated value.
        app.resolve("bin/Sample App.exe").writeBytes(ByteArray(200_000) { (it % 251).toByte() })
        app.resolve("bin/sample-cli.exe").writeText("MZ")
        app.resolve("lib").createDirectories()
        app.resolve("lib/app.jar").writeText("not really a jar")
        val logo = dir.resolve("logo150.png").apply { writeText("png") }

        val tsa = TimestampServer()
        val msix = dir.resolve("sample.msix")
        // use closes the timestamp server once build returns, even if build throws.
        tsa.use {
            MSIXBuilder(app).apply {
                this.manifest = manifest
                mimeMap = ConfigFactory.parseString("exe = application/x-msdownload, png = \"image/png uncompressed\"")
                // The logo is placed at the package root and read back there as "logo150.png".
                additionalFilesForRoot.add(logo)
                // A key, a one-certificate chain and the timestamp URL turn on signing and
                // timestamping.
                signingData = MSIXBuilder.SigningData(key, listOf(cert), tsa.url)
            }.build(msix)
        }

        APPXFile(msix.toFile()).use { appx ->
            assertEquals(manifest, appx.getInputStream("AppxManifest.xml").readAllBytes().decodeToString())
            assertEquals("png", appx.getInputStream("logo150.png").readAllBytes().decodeToString())
            assertTrue(appx.getInputStream("[Content_Types].xml").readAllBytes().decodeToString().contains("application/x-msdownload"))
            val signature = appx.signatures.single().toASN1Structure()
            // What was signed is the digest jsign works out from the package as written.
            val indirectData = SignedData.getInstance(signature.content).encapContentInfo.content.toASN1Primitive() as ASN1Sequence
            assertArrayEquals(appx.createIndirectData(DigestAlgorithm.SHA256).getEncoded(ASN1Encoding.DER), indirectData.getEncoded(ASN1Encoding.DER))
            // Authenticode signs the contents of the indirect data, without the sequence's tag and length.
            val content = indirectData.fold(ByteArray(0)) { bytes, element -> bytes + element.toASN1Primitive().getEncoded(ASN1Encoding.DER) }
            // The content is supplied separately to CMSSignedData, and the single signer must
            // verify against the self-signed certificate.
            val signer = CMSSignedData(CMSProcessableByteArray(content), signature).signerInfos.signers.single()
            assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert)))
            // Timestamped: the server signed the signature, as the id-data content of its answer's signer info.
            val countersigner = signer.counterSignatures.signers.single().toASN1Structure()
            // Wraps the countersigner info in a SignedData with absent id-data content. The
            // signer's own signature bytes are supplied as that content, so verifying it checks
            // that the server signed exactly those bytes.
            val timestamp = CMSSignedData(CMSProcessableByteArray(signer.signature), ContentInfo(CMSObjectIdentifiers.signedData,
                SignedData(DERSet(), ContentInfo(CMSObjectIdentifiers.data, null), null, null, DERSet(countersigner))))
            assertTrue(timestamp.signerInfos.signers.single().verify(JcaSimpleSignerInfoVerifierBuilder().build(tsa.certificate)))
        }

        val error = assertThrows<UserError> {
            // A three-part version quad fails validation, and the error message names Version.
            validateMSIXManifest(Manifest(versionQuad = "1.2.3").toXML(cert.subjectX500Principal, setOf("app.exe"), emptySet()))
        }
        assertTrue("Version" in error.message!!, error.message)
    }

    @Test
    fun `without a manifest given, the one in the app folder is packaged`() {
        val app = dir.resolve("app").createDirectories()
        val manifest = Manifest().toXML(X500Principal("CN=Example"), setOf("tool.exe"), emptySet())
        app.resolve("tool.exe").writeText("MZ")
        app.resolve("AppxManifest.xml").writeText(manifest)
        val msix = dir.resolve("sample.msix")
        // Without signingData the package is built unsigned, and with no manifest set the folder's
        // own file is used.
        MSIXBuilder(app).apply { mimeMap = ConfigFactory.parseString("exe = application/x-msdownload") }.build(msix)
        APPXFile(msix.toFile()).use { appx ->
            assertEquals(manifest, appx.getInputStream("AppxManifest.xml").readAllBytes().decodeToString())
        }
    }
}
