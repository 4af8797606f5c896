/*
 * Renders a Sparkle appcast for a single macOS zip and checks the RSS fields and the EdDSA
 * signature together. A Sparkle key is derived from a fresh RootEntropy, the renderer gets a stub
 * site and the zip, and the rendered XML is parsed back namespace-aware. The enclosure's signature
 * is then verified against the zip bytes, and a one-byte change must make verification fail.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.SiteConfigModel
import hydraulic.conveyor.config.views.KeyConfig
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.RootEntropy

import java.net.URI
import java.nio.file.Path
import java.security.interfaces.EdECPublicKey
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.div
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.random.Random

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppCastRendererTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `appcast signature verifies with the derived Sparkle key as the app publishes it`() {
        val zip = dir / "sample-1.2.3-mac-aarch64.zip"
        // A seeded Random keeps the zip contents the same on every run, and 100,000 bytes is the
        // length the enclosure must report.
        zip.writeBytes(Random(7).nextBytes(100_000))
        val site = object : SiteConfigModel {
            override val baseURL = URI("https://example.com/downloads/")
            override val displayName = "Sample"
            override val webServer = SiteConfigModel.WebServer.NONE
            override val languages = listOf("en")
            override val exportKeys = emptyList<String>()
            override val icons = emptyList<String>()
        }
        val keyConfig = object : KeyConfig {
            // The key comes from "derived" together with a fresh RootEntropy, so it differs on
            // each run. The test therefore checks only that the signature matches the key's own
            // public half.
            override val signingKey = "derived"
            override val certificate = "none"
            override val signingKeyAsPath = dir
            override val certificateAsPath = dir
        }
        val key = CodeSigningKey.loadFrom(keyConfig, RootEntropy.create(), CodeSigningKey.Type.SPARKLE, null) as EdDSASigningKey

        // The ampersand in the name checks that the title is escaped in the XML, since it parses
        // back intact.
        val renderer = AppCastRenderer(site, "Sample & Co", "sample", CPUArchitectures.AARCH64, key)
        renderer.addVersion("1.2.3", zip, null)
        // Namespace awareness is needed for getNamedItemNS to find the edSignature attribute.
        val rss = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(renderer.render().byteInputStream())
        // The link is the base URL followed by appcast-<architecture>.rss.
        assertEquals("https://example.com/downloads/appcast-aarch64.rss", rss.getElementsByTagName("link").item(0).textContent)
        assertEquals("Sample & Co Changelog", rss.getElementsByTagName("title").item(0).textContent)
        val enclosure = rss.getElementsByTagName("enclosure").item(0).attributes
        assertEquals("https://example.com/downloads/sample-1.2.3-mac-aarch64.zip", enclosure.getNamedItem("url").nodeValue)
        assertEquals("100000", enclosure.getNamedItem("length").nodeValue)

        // Sparkle checks the signature with the raw public key from the app's Info.plist (SUPublicEDKey).
        val signature = Base64.getDecoder().decode(
            enclosure.getNamedItemNS("http://www.andymatuschak.org/xml-namespaces/sparkle", "edSignature").nodeValue
        )
        fun verifies(content: ByteArray) = Ed25519Signer().run {
            // init(false) puts the signer in verify mode, and encodeRaw turns the JDK EdEC public
            // key into the raw bytes BouncyCastle expects.
            init(false, Ed25519PublicKeyParameters(CurvePoints.encodeRaw(key.keyPair.public as EdECPublicKey)))
            update(content, 0, content.size)
            verifySignature(signature)
        }
        assertTrue(verifies(zip.readBytes()))
        // The changed first byte must make the check fail, which shows the signature covers the
        // whole zip contents.
        assertFalse(verifies(zip.readBytes().also { it[0] = (it[0] + 1).toByte() }))
    }
}
