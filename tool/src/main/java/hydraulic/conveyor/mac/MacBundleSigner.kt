package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.TreeMap

import kotlin.io.path.name
import kotlin.io.path.readBytes

import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.util.encoders.Hex

/**
 * Apple code signing of a bundle in pure JVM code: nested bundles first, then every Mach-O file (thin or fat) gets a
 * code directory, requirements, entitlements and a CMS signature, then the bundle's resources are sealed. The
 * code directory hashes and the certificate's common name are recorded on the bundle ([MacBundle.codeDirectoryHashes],
 * [MacBundle.commonName]).
 *
 * @param minSystemVersion The oldest macOS the bundle supports, which decides the hash types used.
 */
class MacBundleSigner(private val key: X509SigningKey, private val minSystemVersion: ComparableVersion) {
    /**
     * The first certificate is the leaf, and first() throws on an empty list.
     */
    private val leaf: X509Certificate = key.certificates.first()
    /**
     * A certificate whose subject equals its issuer counts as self-signed. Its requirement then
     * pins the SHA-1 of its DER encoding instead of an Apple anchor.
     */
    private val selfSignedCertSHA1: String? = if (leaf.subjectX500Principal == leaf.issuerX500Principal)
        Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(leaf.encoded)) else null
    /**
     * Falls back to the full subject name when it has no CN.
     */
    private val commonName: String = X500Name.getInstance(leaf.subjectX500Principal.encoded).getRDNs(BCStyle.CN)
        .firstOrNull()?.first?.value?.toString() ?: leaf.subjectX500Principal.name

    // A self-signed certificate goes alone; a Developer ID one with the Apple intermediate and root it chains to.
    private val chain: List<X509Certificate> by lazy {
        if (selfSignedCertSHA1 != null) listOf(leaf)
        else AppleCertificateUtilities.getPath(leaf).let { (intermediate, root) -> listOf(leaf, intermediate, root) }
    }

    // Systems before 10.11.4 only check a SHA-1 code directory; later ones use the SHA-256 one added beside it.
    private val hashTypes =
        if (minSystemVersion < ComparableVersion("10.11.4")) listOf(HashType.SHA1, HashType.SHA256) else listOf(HashType.SHA256)

    fun sign(bundleDir: Path, entitlements: ConfigObject, progress: Progress.Consumer) {
        // An empty entitlements object gives no blob, so no entitlements slot is hashed or stored.
        val entitlementsBlob = if (entitlements.isEmpty()) null
            else blob(CSMAGIC_EMBEDDED_ENTITLEMENTS, entitlements.asApplePList(4).toByteArray())
        signBundle(MacBundle.from(bundleDir), entitlementsBlob, progress)
    }

    private fun signBundle(bundle: MacBundle, entitlements: ByteArray?, progress: Progress.Consumer) {
        val scan = bundle.scanResults
        // Nested apps (like Electron's helpers) get the same entitlements, nested frameworks none.
        for (nested in scan.nestedBundles)
            // Recursion signs nested bundles before this bundle's seal is made, since the seal
            // reads their stored hashes.
            signBundle(nested, entitlements.takeIf { nested.type == MacBundle.Type.App }, progress)
        // Java class files share the fat Mach-O magic number, but aren't code to sign.
        val code = scan.machOFiles.filter { it != bundle.exe && !it.name.endsWith(".class") }
        for (file in code.withProgress(progress, ProgressReport("Signing ${bundle.displayName}")))
            // The identifier is the name minus its last extension: libfoo.dylib gives libfoo, and
            // a name without a dot stays whole.
            signFile(file, file.name.substringBeforeLast('.'), entitlements, emptyMap())
        // The seal covers the code signed above; the main executable's signature then covers the seal.
        bundle.codeResources = bundle.generateCodeResources(selfSignedCertSHA1)
        // Slot 1 hashes the Info.plist bytes as they are on disk, and slot 3 the seal just
        // written. Changing either file afterwards breaks the signature.
        val specialFiles = mapOf(
            INFO_SLOT to bundle.directory.resolve(bundle.type.plistLocation).readBytes(),
            RESOURCES_SLOT to bundle.codeResources!!.toByteArray()
        )
        bundle.codeDirectoryHashes = signFile(bundle.exe, bundle.bundleID, entitlements, specialFiles)
        bundle.commonName = commonName
    }

    /** Signs every slice of [file] in place and returns the code directory hashes (hex) of the slices by CPU. */
    private fun signFile(file: Path, identifier: String, entitlements: ByteArray?, specialFiles: Map<Int, ByteArray>): Map<CPUArchitecture, String> {
        val cdHashes = HashMap<CPUArchitecture, String>()
        rewriteMachOSlices(file) { slice ->
            val image = MachOSlice(slice)
            // Entitlements only mean something to executables.
            val (signed, cdHash) = signImage(image, identifier, entitlements.takeIf { image.fileType == MachOSlice.MH_EXECUTE }, specialFiles)
            // Slices of any other CPU type are signed, but their hashes are not recorded.
            when (image.cpuType) {
                CPU_TYPE_X86_64 -> cdHashes[CPUArchitectures.AMD64] = cdHash
                CPU_TYPE_ARM64 -> cdHashes[CPUArchitectures.AARCH64] = cdHash
            }
            signed
        }
        return cdHashes
    }

    /**
     * Returns the image with its signature (an embedded signature superblob at the end of __LINKEDIT, pointed to by
     * LC_CODE_SIGNATURE) and the hash of its last code directory.
     */
    private fun signImage(image: MachOSlice, identifier: String, entitlements: ByteArray?, specialFiles: Map<Int, ByteArray>): Pair<ByteArray, String> {
        val linkedit = checkNotNull(image.segment("__LINKEDIT")) { "Mach-O image has no __LINKEDIT segment" }
        // Code is everything before the signature: an old signature is replaced, else one is appended to __LINKEDIT.
        var signatureCommand = image.command(MachOSlice.LC_CODE_SIGNATURE)
        val codeLimit: Int
        if (signatureCommand != null) {
            // The old signature's data offset becomes the code limit, so the bytes of the old
            // signature beyond it are dropped.
            codeLimit = image.buf.getInt(signatureCommand + 8)
        } else {
            codeLimit = alignUp((image.segmentFileOffset(linkedit) + image.segmentFileSize(linkedit)).toInt(), 16)
            // The new command is 16 bytes: cmd, cmdsize 16, and dataoff and datasize left as zero
            // until they are set below.
            image.addLoadCommand(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(MachOSlice.LC_CODE_SIGNATURE).putInt(16).array())
            signatureCommand = image.command(MachOSlice.LC_CODE_SIGNATURE)!!
        }

        val requirements = designatedRequirement(identifier)
        // A TreeMap, so lastKey is the highest special slot in use.
        val special = TreeMap(specialFiles)
        special[REQUIREMENTS_SLOT] = requirements
        if (entitlements != null) special[ENTITLEMENTS_SLOT] = entitlements
        // Rounds up to whole pages: a codeLimit of 10000 gives (10000 + 4095) / 4096 = 3 slots.
        val codeSlots = (codeLimit + PAGE_SIZE - 1) / PAGE_SIZE
        // The identifier is stored NUL-terminated.
        val identBytes = identifier.toByteArray() + 0.toByte()
        // For each hash type: the header, the identifier, and one hash per slot from the highest
        // special slot through the last page. With slot 5 and 3 pages under SHA-256 that is 88 +
        // id + 8 * 32.
        val cdSizes = hashTypes.sumOf { CD_HEADER_SIZE + identBytes.size + (special.lastKey() + codeSlots) * it.size }
        // The header pages are hashed too, so the space is reserved before hashing. The CMS size is estimated
        // generously: certificates plus signed attributes and the signature itself.
        val blobCount = 3 + hashTypes.size + (if (entitlements != null) 1 else 0)
        // 12 is the superblob header, 8 per index entry, and the lone 8 is the blob wrapper header
        // around the CMS data.
        val dataSize = alignUp(12 + 8 * blobCount + cdSizes + requirements.size + (entitlements?.size ?: 0) + 8 +
            chain.sumOf { it.encoded.size } + 4096, 16)
        // Must be set before the copy and hashing below, because the load commands lie in the
        // first pages that the code hashes cover.
        image.buf.putInt(signatureCommand + 8, codeLimit).putInt(signatureCommand + 12, dataSize)
        val linkeditSize = codeLimit + dataSize - image.segmentFileOffset(linkedit)
        image.setSegmentSizes(linkedit, linkeditSize, alignUp(linkeditSize.toInt(), 0x4000).toLong())
        // copyOf(codeLimit) drops any old signature bytes, and the second copyOf pads with zeros
        // to make room for the new superblob.
        val out = image.bytes.copyOf(codeLimit).copyOf(codeLimit + dataSize)

        // Without __TEXT, the exec segment is written with base 0 and limit 0.
        val text = image.segment("__TEXT")
        val cds = hashTypes.map { type ->
            codeDirectory(type, out, codeLimit, identBytes, special,
                text?.let { image.segmentFileOffset(it) } ?: 0, text?.let { image.segmentFileSize(it) } ?: 0,
                image.fileType == MachOSlice.MH_EXECUTE)
        }

        val blobs = TreeMap<Int, ByteArray>()
        // The first code directory goes in slot 0 and the rest in slots from 0x1000 up. The
        // TreeMap keeps the index in slot order.
        blobs[CODE_DIRECTORY_SLOT] = cds.first()
        blobs[REQUIREMENTS_SLOT] = requirements
        if (entitlements != null) blobs[ENTITLEMENTS_SLOT] = entitlements
        cds.drop(1).forEachIndexed { i, cd -> blobs[ALTERNATE_CODE_DIRECTORY_SLOT + i] = cd }
        blobs[SIGNATURE_SLOT] = blob(CSMAGIC_BLOBWRAPPER, cmsSignature(cds))
        val headerSize = 12 + 8 * blobs.size
        val length = headerSize + blobs.values.sumOf { it.size }
        check(length <= dataSize) { "Code signature of $length bytes exceeds the $dataSize bytes reserved for it" }
        // Superblob fields are big-endian, ByteBuffer's default, unlike the little-endian load
        // command above.
        val superBlob = ByteBuffer.wrap(out, codeLimit, dataSize).putInt(CSMAGIC_EMBEDDED_SIGNATURE).putInt(length).putInt(blobs.size)
        var offset = headerSize
        // Offsets are counted from the start of the superblob. The blobs are written below in the
        // same TreeMap order, so each offset matches its blob.
        for ((type, b) in blobs) {
            superBlob.putInt(type).putInt(offset)
            offset += b.size
        }
        for (b in blobs.values) superBlob.put(b)

        // The recorded hash is that of the last code directory (SHA-256 when present), cut to 20
        // bytes.
        val cdHash = MessageDigest.getInstance(hashTypes.last().algorithm).digest(cds.last()).copyOf(20)
        return out to Hex.toHexString(cdHash)
    }

    /** A code directory (version 0x20400): hashes of the special slots and of every page of code. */
    private fun codeDirectory(
        type: HashType, code: ByteArray, codeLimit: Int, identifier: ByteArray, special: TreeMap<Int, ByteArray>,
        execSegBase: Long, execSegLimit: Long, mainBinary: Boolean
    ): ByteArray {
        // The highest slot number rather than a count of filled slots. Any gaps are hashed as
        // zeros.
        val specialSlots = special.lastKey()
        val codeSlots = (codeLimit + PAGE_SIZE - 1) / PAGE_SIZE
        // Special slot hashes end just before hashOffset, and the code page hashes start at it.
        val hashOffset = CD_HEADER_SIZE + identifier.size + specialSlots * type.size
        val length = hashOffset + codeSlots * type.size
        // The fixed fields add up to CD_HEADER_SIZE (88), which is also the identifier offset, so
        // adding a field means changing both.
        val cd = ByteBuffer.allocate(length)
            .putInt(CSMAGIC_CODEDIRECTORY).putInt(length).putInt(0x20400).putInt(0)     // no flags
            .putInt(hashOffset).putInt(CD_HEADER_SIZE).putInt(specialSlots).putInt(codeSlots).putInt(codeLimit)
            .put(type.size.toByte()).put(type.id.toByte()).put(0.toByte()).put(12.toByte())    // platform 0, 2^12 byte pages
            .putInt(0).putInt(0).putInt(0).putInt(0)    // spare, no scatter, no team ID, spare
            .putLong(0)     // 64 bit code limit, only for code over 4 GiB
            .putLong(execSegBase).putLong(execSegLimit).putLong(if (mainBinary) CS_EXECSEG_MAIN_BINARY else 0)
            .put(identifier)
        val digest = MessageDigest.getInstance(type.algorithm)
        // Special slots are numbered backwards from the code hashes; empty ones hold zeros.
        for (slot in specialSlots downTo 1)
            cd.put(special[slot]?.let { digest.digest(it) } ?: ByteArray(type.size))
        for (page in 0 until codeSlots) {
            // The last page may be short: a codeLimit of 10000 hashes 4096, 4096 and 1808 bytes.
            // digest() also resets for the next page.
            digest.update(code, page * PAGE_SIZE, minOf(PAGE_SIZE, codeLimit - page * PAGE_SIZE))
            cd.put(digest.digest())
        }
        return cd.array()
    }

    /**
     * A requirement set holding the designated requirement, the same one [MacBundle] seals nested bundles with:
     * `identifier "<id>" and certificate leaf = H"<sha1>"` for a self-signed certificate, else
     * `identifier "<id>" and anchor apple generic and certificate leaf[subject.CN] = "<cn>" and
     * (certificate 1[field.1.2.840.113635.100.6.2.6] and certificate leaf[field.1.2.840.113635.100.6.1.13] or
     * certificate 1[field.1.2.840.113635.100.6.2.1])`, compiled to its binary form.
     */
    private fun designatedRequirement(identifier: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        val expr = DataOutputStream(bytes)
        // Each value is length-prefixed and zero-padded up to alignUp(size, 4).
        fun data(d: ByteArray) {
            expr.writeInt(d.size)
            expr.write(d)
            expr.write(ByteArray(alignUp(d.size, 4) - d.size))
        }
        fun certFieldExists(slot: Int, oid: String) {
            expr.writeInt(OP_CERT_GENERIC)
            expr.writeInt(slot)
            data(ASN1ObjectIdentifier(oid).encoded.let { it.copyOfRange(2, it.size) })     // The OID without tag and length.
            expr.writeInt(MATCH_EXISTS)
        }
        // Opcodes are written in prefix order: OP_AND is followed by its two operands, so the
        // identifier test comes first.
        expr.writeInt(OP_AND)
        expr.writeInt(OP_IDENT)
        data(identifier.toByteArray())
        if (selfSignedCertSHA1 != null) {
            expr.writeInt(OP_ANCHOR_HASH)
            expr.writeInt(LEAF)
            data(Hex.decode(selfSignedCertSHA1))
        } else {
            expr.writeInt(OP_AND)
            expr.writeInt(OP_APPLE_GENERIC_ANCHOR)
            expr.writeInt(OP_AND)
            expr.writeInt(OP_CERT_FIELD)
            expr.writeInt(LEAF)
            data("subject.CN".toByteArray())
            expr.writeInt(MATCH_EQUAL)
            data(commonName.toByteArray())
            // This builds OP_OR(OP_AND(field 1, field 2), field 3), grouping the same way as the
            // text form that MacBundle seals for nested bundles.
            expr.writeInt(OP_OR)
            expr.writeInt(OP_AND)
            certFieldExists(1, "1.2.840.113635.100.6.2.6")
            certFieldExists(LEAF, "1.2.840.113635.100.6.1.13")
            certFieldExists(1, "1.2.840.113635.100.6.2.1")
        }
        // The expression form word comes before the expression bytes.
        val requirement = blob(CSMAGIC_REQUIREMENT, ByteBuffer.allocate(4).putInt(EXPRESSION_FORM).array() + bytes.toByteArray())
        // One entry: the designated requirement (type 3), right after the 20 byte header.
        return blob(CSMAGIC_REQUIREMENTS, ByteBuffer.allocate(12).putInt(1).putInt(3).putInt(20).array() + requirement)
    }

    /**
     * A detached CMS signature over the first code directory, with the hashes of all of them as signed attributes
     * (a plist of truncated hashes, and the full hashes with their algorithms).
     */
    private fun cmsSignature(cds: List<ByteArray>): ByteArray {
        // zip pairs each code directory with its hash type, in hashTypes order.
        val hashes = cds.zip(hashTypes) { cd, type -> type to MessageDigest.getInstance(type.algorithm).digest(cd) }
        // Whitespace here is part of the signed attribute bytes. Each hash is cut to 20 bytes.
        val plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
            "<plist version=\"1.0\">\n<dict>\n\t<key>cdhashes</key>\n\t<array>\n" +
            hashes.joinToString("") { "\t\t<data>\n\t\t${Base64.getEncoder().encodeToString(it.second.copyOf(20))}\n\t\t</data>\n" } +
            "\t</array>\n</dict>\n</plist>\n"
        val attributes = ASN1EncodableVector()
        attributes.add(Attribute(ASN1ObjectIdentifier(CD_HASHES_PLIST_OID), DERSet(DEROctetString(plist.toByteArray()))))
        attributes.add(Attribute(ASN1ObjectIdentifier(CD_HASHES_OID),
            DERSet(hashes.map { (type, hash) -> DERSequence(arrayOf(type.oid, DEROctetString(hash))) }.toTypedArray())))
        // Only EC keys get ECDSA; a key with any other algorithm is signed as RSA.
        val signer = JcaContentSignerBuilder(if (key.keyPair.private.algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA")
            .build(key.keyPair.private)
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(
            JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(DefaultSignedAttributeTableGenerator(AttributeTable(attributes)))
                .build(signer, leaf)
        )
        generator.addCertificates(JcaCertStore(chain))
        // false makes the signature detached: the first code directory is signed but not embedded
        // in the CMS.
        return generator.generate(CMSProcessableByteArray(cds.first()), false).getEncoded(ASN1Encoding.DER)
    }

    /**
     * The length includes the 8 byte header: 100 content bytes give a length of 108.
     */
    private fun blob(magic: Int, content: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + content.size).putInt(magic).putInt(8 + content.size).put(content).array()

    /**
     * id is the hash type byte written into the code directory, and size is the digest length in
     * bytes.
     */
    private enum class HashType(val id: Int, val size: Int, val algorithm: String, val oid: ASN1ObjectIdentifier) {
        SHA1(1, 20, "SHA-1", OIWObjectIdentifiers.idSHA1),
        SHA256(2, 32, "SHA-256", NISTObjectIdentifiers.id_sha256)
    }

    private companion object {
        /**
         * Must match the page shift of 12 written into the code directory (2^12 = 4096).
         */
        const val PAGE_SIZE = 4096
        const val CD_HEADER_SIZE = 88

        const val CSMAGIC_REQUIREMENT = 0xfade0c00.toInt()
        const val CSMAGIC_REQUIREMENTS = 0xfade0c01.toInt()
        const val CSMAGIC_CODEDIRECTORY = 0xfade0c02.toInt()
        const val CSMAGIC_EMBEDDED_SIGNATURE = 0xfade0cc0.toInt()
        const val CSMAGIC_EMBEDDED_ENTITLEMENTS = 0xfade7171.toInt()
        const val CSMAGIC_BLOBWRAPPER = 0xfade0b01.toInt()

        const val CODE_DIRECTORY_SLOT = 0
        const val INFO_SLOT = 1
        const val REQUIREMENTS_SLOT = 2
        const val RESOURCES_SLOT = 3
        const val ENTITLEMENTS_SLOT = 5
        const val ALTERNATE_CODE_DIRECTORY_SLOT = 0x1000
        const val SIGNATURE_SLOT = 0x10000

        const val CS_EXECSEG_MAIN_BINARY = 1L
        const val CPU_TYPE_X86_64 = 0x01000007
        const val CPU_TYPE_ARM64 = 0x0100000c

        // Requirement language opcodes, match types and certificate positions.
        const val EXPRESSION_FORM = 1
        const val OP_IDENT = 2
        const val OP_ANCHOR_HASH = 4
        const val OP_AND = 6
        const val OP_OR = 7
        const val OP_CERT_FIELD = 11
        const val OP_CERT_GENERIC = 14
        const val OP_APPLE_GENERIC_ANCHOR = 15
        const val MATCH_EXISTS = 0
        const val MATCH_EQUAL = 1
        const val LEAF = 0

        // Signed attributes that list the code directory hashes.
        const val CD_HASHES_PLIST_OID = "1.2.840.113635.100.9.1"
        const val CD_HASHES_OID = "1.2.840.113635.100.9.2"
    }
}
