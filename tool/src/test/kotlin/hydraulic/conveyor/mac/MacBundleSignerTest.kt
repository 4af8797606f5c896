/*
 * Builds tiny synthetic app bundles in a temporary directory to test Info.plist rendering,
 * MacBundle reading and MacBundleSigner. The signing test makes a fat executable from two
 * hand-built Mach-O slices, adds a framework dylib and injects a load command for it into each
 * slice. It then signs the bundle with an Apple key derived from the root field and parses each
 * slice back with the Kaitai MachO parsers. From there it checks the page hashes, the special-slot
 * hashes and the code directory hash the bundle reports. Finally it verifies the CMS blob with a
 * public key derived again from the same root.
 */
package hydraulic.conveyor.mac

import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.KeyConfig
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.text.ComparableVersion

import io.kaitai.struct.ByteBufferKaitaiStream

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64

import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.random.Random

import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.encoders.Hex
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MacBundleSignerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Both the signing key and the public key used for verification must come from this one
     * RootEntropy, or the CMS check fails.
     */
    private val root = RootEntropy.create()

    // The app section of a sample config over the built-in defaults.
    private val sampleInfoPlist = ConfigFactory.parseString("app { display-name = Sample, rdns-name = com.example.sample, version = 1.2.3 }")
        .withFallback(ConfigFactory.parseResources("hydraulic/conveyor/config/defaults.conf"))
        .resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))
        .getObject("app.mac.info-plist")
        .withValue("CFBundleExecutable", ConfigValueFactory.fromAnyRef("Sample"))

    @Test
    fun `bundle Info plist from a sample config`() {
        val app = dir / "Sample.app"
        (app / "Contents/MacOS").createDirectories()
        (app / "Contents/Info.plist").writeText(sampleInfoPlist.asApplePList(4))

        // Parsing the written file back shows that asApplePList yields a valid plist with typed
        // values, such as the boolean NSHighResolutionCapable.
        val plist = PropertyListParser.parse((app / "Contents/Info.plist").readBytes()) as NSDictionary
        assertEquals("com.example.sample", plist["CFBundleIdentifier"]?.toJavaObject())
        assertEquals("1.2.3", plist["CFBundleShortVersionString"]?.toJavaObject())
        assertEquals(true, plist["NSHighResolutionCapable"]?.toJavaObject())
        val bundle = MacBundle.from(app)
        assertEquals("com.example.sample", bundle.bundleID)
        assertEquals("Sample", bundle.displayName)
        // The executable path comes from CFBundleExecutable "Sample" and is made absolute.
        assertEquals(app.toAbsolutePath() / "Contents/MacOS/Sample", bundle.exe)

        // Text with XML's special characters, in keys and values, is written escaped.
        val text = ConfigFactory.parseString("\"Q & A\" = \"<b> & c\"").root().asApplePList(4)
        // The parsed strings equal the originals, so escaping and unescaping round-trip for both
        // keys and values.
        assertEquals("<b> & c", (PropertyListParser.parse(text.toByteArray()) as NSDictionary)["Q & A"]?.toJavaObject())
    }

    @Test
    fun `signed Mach-O files hash their pages and carry a CMS signature from the derived Apple key`() {
        val app = dir / "Sample.app"
        (app / "Contents/MacOS").createDirectories()
        (app / "Contents/Resources").createDirectories()
        (app / "Contents/Frameworks").createDirectories()
        (app / "Contents/Info.plist").writeText(sampleInfoPlist.asApplePList(4))
        (app / "Contents/Resources/data.txt").writeText("hello")
        val exe = app / "Contents/MacOS/Sample"
        // The x86_64 slice comes first and the arm64 slice second, matching the AMD64 then AARCH64
        // order checked below.
        exe.writeBytes(fat(machO(CPU_X86_64, 2), machO(CPU_ARM64, 2)))
        (app / "Contents/Frameworks/libextra.dylib").writeBytes(machO(CPU_ARM64, 6))
        // The dylib load command is added before signing, so the signature covers it; each slice
        // is later expected to hold exactly one such command.
        injectMacDylib(exe, "@executable_path/../Frameworks/libextra.dylib", false)

        val keyConfig = object : KeyConfig {
            override val signingKey = "derived"
            // The subject's CN becomes the common name that MacBundle reads back.
            override val certificate = "self signed by CN=Sample Signer"
            override val signingKeyAsPath = dir
            override val certificateAsPath = dir
        }
        val key = CodeSigningKey.loadFrom(keyConfig, root, CodeSigningKey.Type.APPLE, null) as X509SigningKey
        val entitlements = ConfigFactory.parseString("\"com.apple.security.cs.allow-jit\" = true").root()
        MacBundleSigner(key, ComparableVersion("10.13")).sign(app, entitlements) {}

        val bundle = MacBundle.from(app)
        assertEquals("Sample Signer", bundle.commonName)
        val codeResources = bundle.codeResources!!
        assertTrue("<key>Resources/data.txt</key>" in codeResources && "<key>Frameworks/libextra.dylib</key>" in codeResources)
        val fatFile = exe.readBytes()
        // fatArchs returns the slices in header order, which the zip with architectures below
        // relies on.
        val slices = MachOFat(ByteBufferKaitaiStream(fatFile)).fatArchs()
        assertEquals(2, slices.size)
        for ((arch, cpu) in slices.zip(listOf(CPUArchitectures.AMD64, CPUArchitectures.AARCH64))) {
            // Each slice is cut out of the fat file using the offset and length from its fat
            // header entry.
            val slice = fatFile.copyOfRange(arch.ofsObject().toInt(), (arch.ofsObject() + arch.lenObject()).toInt())
            val commands = MachO(ByteBufferKaitaiStream(slice)).loadCommands()
            assertEquals("@executable_path/../Frameworks/libextra.dylib",
                (commands.single { it.type() == MachO.LoadCommandType.LOAD_DYLIB }.body() as MachO.DylibCommand).name())
            // The body of the signature command is little-endian like the rest of the slice. Its
            // first int is the superblob's file offset and its second is the superblob's size.
            val signatureCommand = ByteBuffer.wrap(commands.single { it.type() == MachO.LoadCommandType.CODE_SIGNATURE }.body() as ByteArray)
                .order(ByteOrder.LITTLE_ENDIAN)
            // slice() gives a buffer whose index 0 is the superblob start, and it reads big-endian
            // by default as the signature format needs.
            val blobs = superBlob(ByteBuffer.wrap(slice, signatureCommand.getInt(0), signatureCommand.getInt(4)).slice())

            // The code directory: SHA-256 hashes of each 4 KiB page up to the signature, and of the special slots.
            val cd = ByteBuffer.wrap(blobs.getValue(0))
            // The code directory holds the hash offset at byte 16, the number of code slots at 28
            // and the code limit at 32.
            val hashOffset = cd.getInt(16)
            val codeLimit = cd.getInt(32)
            // The code limit equals the signature's file offset, so the page hashes stop where the
            // signature begins.
            assertEquals(signatureCommand.getInt(0), codeLimit)
            val sha256 = MessageDigest.getInstance("SHA-256")
            for (page in 0 until cd.getInt(28)) {
                // The last page may be short. If the code limit were 0x4200, page 4 would hash
                // only 0x4200 - 0x4000 = 0x200 bytes.
                sha256.update(slice, page * 4096, minOf(4096, codeLimit - page * 4096))
                assertArrayEquals(sha256.digest(), blobs.getValue(0).copyOfRange(hashOffset + 32 * page, hashOffset + 32 * (page + 1)))
            }
            // Special slot n lies n hashes of 32 bytes before the hash offset, so slot 1 covers
            // hashOffset - 32 up to hashOffset.
            fun specialSlot(n: Int) = blobs.getValue(0).copyOfRange(hashOffset - 32 * n, hashOffset - 32 * (n - 1))
            assertArrayEquals(sha256.digest((app / "Contents/Info.plist").readBytes()), specialSlot(1))
            assertArrayEquals(sha256.digest(blobs.getValue(2)), specialSlot(2))
            assertArrayEquals(sha256.digest(codeResources.toByteArray()), specialSlot(3))
            assertArrayEquals(sha256.digest(blobs.getValue(5)), specialSlot(5))
            // The reported hash is the first 20 bytes of the SHA-256 of the code directory blob,
            // hex-encoded and keyed by architecture.
            assertEquals(Hex.toHexString(sha256.digest(blobs.getValue(0)).copyOf(20)), bundle.codeDirectoryHashes[cpu])

            // The CMS signature over the code directory verifies with the Apple key derived from the root.
            val cms = CMSSignedData(CMSProcessableByteArray(blobs.getValue(0)), blobs.getValue(0x10000).copyOfRange(8, blobs.getValue(0x10000).size))
            val publicKey = root.deriveKeyPairFromRoot(CodeSigningKey.Type.APPLE).public
            assertTrue(cms.signerInfos.signers.single().verify(JcaSimpleSignerInfoVerifierBuilder().build(publicKey)))
        }

        // The dylib is signed on its own; its hash is sealed as a resource of the app.
        val dylib = (app / "Contents/Frameworks/libextra.dylib").readBytes()
        // The dylib's SHA-256 is taken after signing and must appear in CodeResources, so the
        // dylib has to be signed before the app's resources are sealed.
        val dylibSeal = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(dylib))
        assertTrue(dylibSeal in codeResources)
        assertTrue(MachO(ByteBufferKaitaiStream(dylib)).loadCommands().any { it.type() == MachO.LoadCommandType.CODE_SIGNATURE })
    }

    /** The blobs of an embedded signature superblob by slot. */
    private fun superBlob(buffer: ByteBuffer): Map<Int, ByteArray> {
        // The superblob must start with its magic. The count sits at byte 8, followed by 8-byte
        // index entries from byte 12, each a slot type and then an offset.
        assertEquals(0xfade0cc0.toInt(), buffer.getInt(0))
        return (0 until buffer.getInt(8)).associate { i ->
            val offset = buffer.getInt(12 + 8 * i + 4)
            // The length is read from 4 bytes into the blob itself, so each copied blob includes
            // its own 8-byte header.
            val blob = ByteArray(buffer.getInt(offset + 4))
            buffer.get(offset, blob)
            buffer.getInt(12 + 8 * i) to blob
        }
    }

    // A tiny 64 bit Mach-O image: __TEXT of 16 KiB of random bytes after the header, and a small __LINKEDIT.
    private fun machO(cpuType: Int, fileType: Int): ByteArray {
        // The image is 0x4100 bytes: __TEXT covers 0x4000 from offset 0 and __LINKEDIT the last
        // 0x100.
        val image = ByteBuffer.allocate(0x4100).order(ByteOrder.LITTLE_ENDIAN)
        // Random bytes fill from 0x1000 to the end, so the header and load commands written next
        // land in zeroed space. Seeding by cpuType makes the two slices differ but repeat across
        // runs.
        Random(cpuType).nextBytes(image.array(), 0x1000, 0x4100)
        // The header fields are magic, cpu type, subtype 0, file type, 2 load commands totalling 2
        // * 72 bytes, flags 0 and reserved 0.
        image.putInt(0xfeedfacf.toInt()).putInt(cpuType).putInt(0).putInt(fileType).putInt(2).putInt(2 * 72).putInt(0).putInt(0)
        for ((name, fileOffset, size) in listOf(Triple("__TEXT", 0L, 0x4000L), Triple("__LINKEDIT", 0x4000L, 0x100L)))
            // Each 72-byte segment command holds cmd, size, a name padded to 16 bytes, vmaddr,
            // vmsize, fileoff, filesize, two protections, section count 0 and flags 0.
            image.putInt(0x19).putInt(72).put(name.toByteArray().copyOf(16)).putLong(0x100000000 + fileOffset).putLong(0x4000)
                .putLong(fileOffset).putLong(size).putInt(5).putInt(5).putInt(0).putInt(0)
        return image.array()
    }

    private fun fat(vararg slices: ByteArray): ByteArray {
        // The buffer has room for the header area and for each slice rounded up to 0x4000, and it
        // is trimmed on return.
        val out = ByteBuffer.allocate(0x4000 * (slices.size + 1) + slices.sumOf { it.size })
        // The fat header is big-endian, the ByteBuffer default, unlike the little-endian slices.
        out.putInt(0xcafebabe.toInt()).putInt(slices.size)
        var offset = 0x4000
        slices.forEachIndexed { i, slice ->
            val cpuType = ByteBuffer.wrap(slice).order(ByteOrder.LITTLE_ENDIAN).getInt(4)
            // Each 20-byte entry holds cpu type at +0, offset at +8, size at +12 and alignment 14
            // (2^14 = 0x4000) at +16. The subtype at +4 is left 0.
            out.putInt(8 + 20 * i, cpuType).putInt(16 + 20 * i, offset).putInt(20 + 20 * i, slice.size).putInt(24 + 20 * i, 14)
            out.put(offset, slice)
            // Offsets round up to 0x4000, so a 0x4100-byte slice at 0x4000 puts the next slice at
            // 0xC000.
            offset += (slice.size + 0x3fff) / 0x4000 * 0x4000
        }
        // The result is cut at the end of the last padded slice: with two 0x4100-byte slices that
        // is 0x14000 of the 0x14200 allocated.
        return out.array().copyOf(offset)
    }

    private companion object {
        const val CPU_X86_64 = 0x01000007
        const val CPU_ARM64 = 0x0100000c
    }
}
