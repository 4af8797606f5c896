package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import hydraulic.cryptography.HashShortcuts
import hydraulic.kotlin.utils.subTree
import hydraulic.kotlin.utils.text.toUNIXLineEndings
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.progress.indeterminate
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.security.DigestOutputStream
import java.security.KeyPair
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Comparator
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.io.path.isDirectory
import kotlin.io.path.relativeTo
import net.jsign.AuthenticodeSigner
import net.jsign.DigestAlgorithm
import net.jsign.Signable
import net.jsign.asn1.authenticode.AuthenticodeObjectIdentifiers
import net.jsign.timestamp.TimestampingMode
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.util.encoders.Hex
import org.tinylog.kotlin.Logger

/**
 * Set manifest, signingData, additionalFilesForRoot, mimeMap and prettyXML before calling build,
 * because paths and centralDirectory are lazily computed from them on first use.
 */
class MSIXBuilder(val rootDirectory: Path) {
    /**
     * Manifest XML written as AppxManifest.xml after the other files; when null, the
     * AppxManifest.xml in the root directory must sort last in paths and is packed from disk
     * instead.
     */
    var manifest: String? = null
    /**
     * When non-null, build appends an Authenticode signature entry; when null the package is
     * unsigned.
     */
    var signingData: SigningData? = null
    /**
     * Packed at the archive root under their file name only, after the directory tree; their names
     * also count toward the central directory size.
     */
    val additionalFilesForRoot = mutableListOf<Path>()

    /**
     * Computed once on first access, so later changes to manifest are not seen. The key compares
     * each path's string form to the root manifest path; false sorts before true, so that path
     * goes last, and the rest are ordered ignoring case.
     */
    private val paths: List<Path> by lazy {
        // Sorted with the manifest at the end, then case-insensitively.
        val sorter = Comparator.comparing(Path::toString,
                Comparator.comparing({ s: String -> s == rootDirectory.resolve("AppxManifest.xml").toString() })
                    .thenComparing { a, b -> a.lowercase().compareTo(b.lowercase()) })
        rootDirectory.subTree().sortedWith(sorter).filter { path ->
            val s = path.fileName.toString()
            // Directories and the three generated part names are dropped at any depth, since only
            // the file name is compared; a disk manifest is dropped only when a manifest string
            // replaces it.
            !path.isDirectory() && s != "AppxBlockMap.xml" && s != "AppxSignature.p7x" && s != "[Content_Types].xml" &&
                    (manifest == null || s != "AppxManifest.xml")
        }
    }

    /**
     * HOCON config keyed by quoted file extension; each value is a MIME type, optionally followed
     * by a space and the word uncompressed, as read by mimeEntry.
     */
    var mimeMap: Config = ConfigFactory.parseString("")

    var progress: Progress.Consumer? = null

    /**
     * Count of central directory records emitted so far, written into the ZIP64 end record.
     */
    private var numEntries = 0
    private var zipProgress: ProgressEmitter? = null

    /**
     * Guards against a second build, because the first one finalizes the builders and fills the
     * central directory buffer.
     */
    private var used = false

    /**
     * Sized for every record build can emit: the files, the three generated parts and the optional
     * manifest.
     */
    private val centralDirectory: ByteBuffer by lazy {
        // Names are measured after escaping, as they are stored, e.g. a b.txt becomes a%20b.txt,
        // which is 9 bytes, not 7.
        val sizeOfPaths = paths.sumOf { escapeFileName(it.toString()).toByteArray().size }
        val sizeOfExtraFiles = additionalFilesForRoot.sumOf { escapeFileName(it.fileName.toString()).toByteArray().size }
        val names = listOf(
            "AppxBlockMap.xml",
            "[Content_Types].xml",
            "AppxSignature.p7x"
        ) + (if (manifest != null) listOf("AppxManifest.xml") else emptyList())

        // 46 bytes of fixed fields per central directory record, plus the names.
        allocate(
            46 * (3 + (if (manifest != null) 1 else 0) + paths.size + additionalFilesForRoot.size)
                    + (sizeOfPaths + sizeOfExtraFiles + names.joinToString("") { it }.length)
        )
    }

    /**
     * Reused for every local header: 30 fixed bytes plus the escaped name, which formatLocalHeader
     * limits to under 0xFFFF bytes.
     */
    private val localHeader = allocate(65565)

    /**
     * Used both for reading input and for the block map; each block is hashed separately and, when
     * compressed, flushed separately.
     */
    private val blockSize = 64 * 1024
    private val blockBuf = allocate(blockSize)

    var prettyXML = true
    /**
     * Appends one File element per entry until addBlockMap finalizes it, so the block map does not
     * describe itself or any entry written after it.
     */
    private val blockMapBuilder = BlockMapBuilder()
    private val contentTypesBuilder = ContentTypesBuilder()
    /**
     * Each digest is fed at a fixed point in build: content types and block map as they are
     * generated, zip records and central directory only when signing.
     */
    internal val hashes = AppxHashes()

    /**
     * CREATE_NEW makes an existing destination fail instead of being overwritten; READ is needed
     * because signing reads the written bytes back.
     */
    fun build(destination: Path) {
        FileChannel.open(destination, CREATE_NEW, TRUNCATE_EXISTING, WRITE, READ).use { build(it) }
    }

    /**
     * Writes in a fixed order: directory files, extra root files, manifest string, block map,
     * content types, the signature if any, and then the central directory and end records.
     */
    fun build(destination: FileChannel) {
        require(destination.isOpen)
        // Header and central directory offsets are channel positions, so writing must start at
        // zero.
        require(destination.position() == 0L)
        if (manifest == null) {
            require(paths.last().fileName.toString() == "AppxManifest.xml")
        }
        require(!used)
        used = true

        // The total counts each directory and extra file plus two for the block map and content
        // types; without a progress consumer nothing is reported.
        zipProgress = progress?.let {
            ProgressEmitter(ProgressReport("Zipping", (paths.size + additionalFilesForRoot.size + 2).toLong()), it)
        }

        addFiles(destination)

        for (path in additionalFilesForRoot) {
            addFile(path, destination, path.fileName.toString())
        }

        manifest?.let {
            val buf = it.encodeToByteArray()
            writeContent(destination, "AppxManifest.xml", Channels.newChannel(buf.inputStream()), buf.size.toUInt(), compress = true)
        }

        addBlockMap(destination)
        addContentTypes(destination)

        if (signingData != null) {
            // The signature needs a digest of everything written so far, so read it back.
            val position = destination.position()
            // Rewinds to hash every byte from the first local header through the content types
            // entry as the AXPC digest.
            destination.position(0)
            Channels.newInputStream(destination).withProgress(progress, ProgressReport("Hashing"))
                .transferTo(DigestOutputStream(OutputStream.nullOutputStream(), hashes.zipFileRecords))
            // Reading to end of file brings the channel back to where writing stopped, which
            // confirms the whole file was hashed.
            check(destination.position() == position)

            // Hash the central directory and end records as they are without the signature entry.
            centralDirectory.flip()
            // flip limits the buffer to the records written so far; completeZip consumes them,
            // leaving position at the limit, and appends end records as though the central
            // directory started at position.
            val buf = completeZip(centralDirectory, position)
            hashes.centralDirectory.update(buf)

            // Sign the package hashes.
            val signature = computeSignature()

            // Reopen the central directory for writing, add the signature file, then write the final end records.
            centralDirectory.limit(centralDirectory.capacity())
            // Because the limit was restored to capacity, position still follows the existing
            // records, so the signature's record is appended after them; its local header lands
            // where the unsigned central directory was assumed to start.
            addFile(destination, signature.array(), "AppxSignature.p7x")
        }
        // This second flip covers all records including the signature's, and the central directory
        // starts at the channel position after the last entry.
        centralDirectory.flip()
        destination.write(completeZip(centralDirectory, destination.position()))
    }

    /**
     * Copies the central directory records from end and appends a ZIP64 end record (56 bytes), a
     * ZIP64 locator (20 bytes) and a classic end record (22 bytes), hence 98 extra bytes. With
     * 1000 bytes of records after 5000 bytes of entries, the ZIP64 end record starts at 6000 and
     * the buffer holds 1098 bytes.
     */
    @Suppress("SpellCheckingInspection")
    private fun completeZip(end: ByteBuffer, alreadyWritten: Long): ByteBuffer {
        check(end.remaining() > 0)
        val offsetOfStartOfCentralDirectory = alreadyWritten
        val startOfEcod64: Long = offsetOfStartOfCentralDirectory + end.remaining()

        val buf = allocate(end.remaining() + 98)
        buf.order(LITTLE_ENDIAN)
        buf.put(end)
        // Write ECOD64 followed immediately by ECOD64 locator followed immediately by ECOD
        buf.putInt(0x06064B50) // ECOD64

        // 44 leaves out the 4-byte signature and this 8-byte size field from the 56-byte record.
        val sizeOfECOD64 = 44L
        buf.putLong(sizeOfECOD64) // size - note that we also start this data structure with the signature, so it's 56 bytes in reality
        buf.putShort(45) // version made by
        buf.putShort(45) // version needed to extract
        buf.putInt(0) // disk number
        buf.putInt(0) // disk with the start of the central directory
        buf.putLong(numEntries.toLong()) // total no. entries
        buf.putLong(numEntries.toLong()) // total no. entries
        // After put(end), end's position equals its limit, which is the central directory size in
        // bytes.
        buf.putLong(end.position().toLong())
        buf.putLong(offsetOfStartOfCentralDirectory)

        buf.putInt(0x07064b50) // ECOD64 locator
        buf.putInt(0) // disk number
        buf.putLong(startOfEcod64)
        // Total number of disks.
        buf.putInt(1)

        buf.putInt(0x06054b50) // ECOD
        buf.putShort(0) // disk number
        buf.putShort(0) // central directory start disk
        // As an int, this writes 0xFFFF into both 2-byte entry count fields, which sends readers
        // to the ZIP64 record.
        buf.putInt(0xFFFFFFFF.toInt()) // entry counts, found in the ECOD64
        buf.putInt(0xFFFFFFFF.toInt()) // central directory size
        buf.putInt(0xFFFFFFFF.toInt()) // central directory offset
        buf.putShort(0) // comment length

        // Confirms the 98-byte allowance matched exactly before the buffer is flipped for reading.
        check(buf.position() == buf.capacity())
        buf.flip()
        return buf
    }

    /**
     * Must run before addContentTypes and the signature entry: done() stops further block records,
     * so the block map lists the files and manifest but not itself or later parts.
     */
    private fun addBlockMap(destination: FileChannel) {
        val blockMap = blockMapBuilder.done()
        Logger.trace { "Blockmap:\n$blockMap" }
        // Kotlin's toByteArray encodes UTF-8, matching the declared XML encoding; the same bytes
        // are hashed and stored.
        val data = blockMap.toByteArray()
        hashes.blockMap.update(data)
        addFile(destination, data, "AppxBlockMap.xml")
    }

    /**
     * Hashed as AXCT; it is never passed to contentTypesBuilder.add, so it gets no Default or
     * Override entry from its own name.
     */
    private fun addContentTypes(destination: FileChannel) {
        val byteArray = contentTypesBuilder.done().toByteArray()
        hashes.contentTypes.update(byteArray)
        addFile(destination, byteArray, "[Content_Types].xml")
    }

    /**
     * Packs generated in-memory bytes, always deflated, and advances progress.
     */
    private fun addFile(destination: FileChannel, bytes: ByteArray, name: String) {
        val input = Channels.newChannel(bytes.inputStream())
        writeContent(destination, name, input, bytes.size.toUInt(), compress = true)
        zipProgress?.increment()
    }

    /**
     * Names are relative to the root with forward slashes, e.g. root/Assets/logo.png becomes
     * Assets/logo.png.
     */
    private fun addFiles(destination: FileChannel) {
        paths.forEach { path ->
            val unixStyleFilePath = path.relativeTo(rootDirectory).unix
            check(unixStyleFilePath.isNotEmpty())
            addFile(path, destination, unixStyleFilePath)
        }
    }

    /**
     * Registers the name with the content types builder before packing, so every directory and
     * extra file contributes its extension.
     */
    private fun addFile(path: Path, destination: FileChannel, unixStyleFilePath: String) {
        contentTypesBuilder.add(Path.of(unixStyleFilePath))

        val fileSize = Files.size(path)
        // Local headers and central directory records hold 32-bit sizes, so a file this large
        // cannot be described.
        if (fileSize >= UInt.MAX_VALUE.toLong()) {
            throw UnsupportedOperationException("Sorry, cannot at this time process files >4GB in an MSIX file.")
        }
        val uncompressedSize = fileSize.toUInt()
        // The mime map decides per extension whether the data is deflated or stored.
        val compress = isCompressed(unixStyleFilePath)
        FileChannel.open(path, READ).use {
            writeContent(destination, unixStyleFilePath, it, uncompressedSize, compress)
        }
        zipProgress?.increment()
    }

    /**
     * Writes one entry: a placeholder local header, the data, the real header over the
     * placeholder, and finally a central directory record that points at fileOffset.
     */
    private fun writeContent(destination: FileChannel, unixStyleFileName: String, input: ReadableByteChannel, uncompressedSize: UInt, compress: Boolean) {
        Logger.trace { "Adding $unixStyleFileName ${if (compress) " (compressed)" else ""}" }
        // The CRC and sizes go into the local header itself, which is rewritten after the data. No data descriptor
        // is used.

        val fileName = escapeFileName(unixStyleFileName)

        // Once the block map is finalized, later entries (block map, content types, signature) are
        // packed without block map records.
        if (!blockMapBuilder.done)
            blockMapBuilder.start(unixStyleFileName.windowsPathSeparators, uncompressedSize)

        // Placeholder header, until the CRC and compressed size are known.
        val fileOffset = destination.position()
        // The placeholder has the same name length as the final header, so the data starts at the
        // right offset and the rewrite fits exactly.
        formatLocalHeader(fileName, compress, 0U, 0U, uncompressedSize)
        destination.write(localHeader)

        val (crc, compressedSize) = zipFile(input, destination, compress)
        if (!blockMapBuilder.done)
            blockMapBuilder.end()

        // For stored entries zipFile returns zero as its byte count, so the uncompressed size is
        // recorded as the stored size.
        val compressedSizeUInt = if (compress) compressedSize else uncompressedSize

        // Rewrite the header to contain the correct information for the sizes etc.
        formatLocalHeader(fileName, compress, crc, compressedSizeUInt, uncompressedSize)
        // A positional write leaves the channel position after the data, ready for the next entry.
        destination.write(localHeader, fileOffset)

        // Add an entry to the central directory.
        emitCentralDirectoryRecord(compress, crc, compressedSizeUInt, uncompressedSize, fileName, fileOffset)
    }

    /**
     * Appends a 46-byte fixed record plus the name to centralDirectory, whose capacity was
     * computed from the entries build writes.
     */
    private fun emitCentralDirectoryRecord(
        isCompressed: Boolean,
        crc: UInt,
        compressedSize: UInt,
        uncompressedSize: UInt,
        fileName: String,
        fileOffset: Long
    ) {
        numEntries++
        // Write directory entry.
        centralDirectory.putInt(0x02014B50)
        centralDirectory.putShort(45) // Version made by
        centralDirectory.putShort(20) // Version needed to extract
        centralDirectory.putShort(0) // Flags
        centralDirectory.putShort((if (isCompressed) 8 else 0).toShort())
        centralDirectory.putInt(0x210800) // Modification time and date
        centralDirectory.putInt(crc.toInt())
        centralDirectory.putInt(compressedSize.toInt())
        centralDirectory.putInt(uncompressedSize.toInt())

        val fileNameBytes = fileName.toByteArray()
        centralDirectory.putShort(fileNameBytes.size.toShort())
        centralDirectory.putShort(0) // extraField
        centralDirectory.putShort(0) // comment
        centralDirectory.putShort(0) // disk start
        centralDirectory.putShort(0) // internal file attr

        centralDirectory.putInt(0) // external file attr
        // Offset of this entry's local header from the start of the archive.
        centralDirectory.putInt(fileOffset.toInt())
        centralDirectory.put(fileNameBytes)
    }

    /**
     * Streams input in 64 KiB blocks to destination and returns the CRC-32 of the uncompressed
     * data and the total compressed byte count, which is zero when stored.
     */
    private fun zipFile(input: ReadableByteChannel, destination: FileChannel, compress: Boolean): Pair<UInt, UInt> {
        // Emit the file as blocks.
        var totalBytesOut = 0U
        val crc = CRC32()

        val blockDigest = MessageDigest.getInstance("SHA-256")
        // nowrap true produces raw deflate data without a zlib header or trailer, as ZIP entries
        // carry it.
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        // Holds one block's compressed output, which is written out before the next block is read.
        val compressedBuf = ByteBuffer.allocate(blockSize * 2 - 2)

        while (true) {
            blockBuf.clear()
            // A read shorter than the buffer is treated as the last block below.
            val bytesRead = input.read(blockBuf)
            // Zero or -1 ends the loop; an empty input writes no data and yields a CRC of 0.
            if (bytesRead <= 0)
                break
            blockBuf.flip()

            // Hash of the uncompressed block, for the block map.
            val blockDigestBytes = HashShortcuts.sha256(blockBuf, blockDigest)

            // Now the file digest (which we'll write to the central data directory).
            blockBuf.flip()
            crc.update(blockBuf)

            // CRC32.update consumes the buffer up to its limit, so this flip rewinds the same
            // range for compression or writing.
            blockBuf.flip()
            if (compress) {
                deflater.setInput(blockBuf)
                compressedBuf.clear()
                var sizeOfCompressedThisBlock = 0
                // Deflate until the block's input is fully taken; output the deflater still holds
                // is emitted by the flush below.
                while (!deflater.needsInput()) {
                    sizeOfCompressedThisBlock += deflater.deflate(compressedBuf)
                }

                // Mark end of block to reset the compression window.
                sizeOfCompressedThisBlock += deflater.deflate(compressedBuf, Deflater.FULL_FLUSH)
                // Requires spare room, so the flush output was not cut off at the end of the
                // buffer.
                check(compressedBuf.remaining() > 5)

                check(!blockBuf.hasRemaining())
                // E.g. a 100000-byte file reads 65536 and then 34464 bytes; the second, short
                // block finishes the deflate stream.
                if (bytesRead < blockBuf.capacity()) {
                    // Short block, so finish the stream. A file whose size is a multiple of the block size never
                    // reaches this.
                    deflater.finish()
                    sizeOfCompressedThisBlock += deflater.deflate(compressedBuf)
                    deflater.reset()
                }

                compressedBuf.flip()
                destination.write(compressedBuf)
                check(sizeOfCompressedThisBlock > 0)
                if (!blockMapBuilder.done)
                    // The block map records each block's compressed size, which FULL_FLUSH makes
                    // byte-aligned and decodable from a fresh window.
                    blockMapBuilder.block(blockDigestBytes, sizeOfCompressedThisBlock)
                totalBytesOut += sizeOfCompressedThisBlock.toUInt()
            } else {
                if (!blockMapBuilder.done)
                    // -1 tells the block map builder to omit the Size attribute for stored blocks.
                    blockMapBuilder.block(blockDigestBytes, -1)
                destination.write(blockBuf)
            }
        }

        // Done writing the file.
        deflater.end()
        // CRC32.value holds an unsigned 32-bit value in a Long, so toUInt keeps all of its bits.
        return Pair(crc.value.toUInt(), totalBytesOut)
    }

    /**
     * Fills localHeader with the 30-byte fixed part and the name, then flips it for writing. E.g.
     * Assets/logo.png (15 bytes) gives a 45-byte header, the same count the block map reports as
     * LfhSize.
     */
    @Suppress("SpellCheckingInspection")
    private fun formatLocalHeader(fileName: String, isCompressed: Boolean, crc: UInt, compressedSize: UInt, uncompressedSize: UInt) {
        localHeader.clear()
        localHeader.putInt(0x04034B50)

        val versionNeededToExtract = 20
        localHeader.putShort(versionNeededToExtract.toShort())
        localHeader.putShort(0) // Flags
        localHeader.putShort((if (isCompressed) 8 else 0).toShort()) // Store/Deflate

        // Fixed modification time and date.
        localHeader.putInt(0x210800)
        localHeader.putInt(crc.toInt()) // CRC
        localHeader.putInt(compressedSize.toInt())
        localHeader.putInt(uncompressedSize.toInt())

        val fileNameBytes = fileName.toByteArray()
        check(fileNameBytes.size < 0xFFFF) { "File name too long: $fileName " }
        localHeader.putShort(fileNameBytes.size.toShort())
        localHeader.putShort(0) // extra field len

        localHeader.put(fileNameBytes)
        localHeader.flip()
    }

    /**
     * Builds Authenticode indirect data from the SIP info sequence and a DigestInfo whose digest
     * field holds hashes.toByteArray(), has jsign sign and timestamp it, and returns the CMS
     * encoding behind a 4-byte header.
     */
    private fun computeSignature(): ByteBuffer {
        // Only called from build when signingData is non-null.
        val data = signingData!!
        Logger.debug { "Computing signature using certificate ${data.certificatePath.first().subjectDN} and timestamping server ${data.timestampingServer}" }

        val zero = ASN1Integer(0L)

        // SpcSipInfo value.
        val sipInfo = DERSequence(arrayOf(
            ASN1Integer(0x01010000),
            DEROctetString(Hex.decodeStrict("4BDFC50A07CEE24DB76E23C839A09FD1")),
            zero, zero, zero, zero, zero
        ))

        // SHA-256 digest of the APPX hashes structure.
        val digestInfo = DigestInfo(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hashes.toByteArray())

        // Custom implementation of the Signable interface to override the createIndirectData method with custom data.
        var cmsSignature: CMSSignedData? = null
        // Only createIndirectData and setSignature supply or receive data here; the remaining
        // members throw or do nothing.
        val signable = object : Signable {
            override fun computeDigest(digest: MessageDigest) = throw UnsupportedOperationException()
            override fun setSignature(signature: CMSSignedData) {
                cmsSignature = signature
            }

            override fun getSignatures(): MutableList<CMSSignedData> = throw UnsupportedOperationException()
            override fun save() {}
            override fun close() {}

            override fun createIndirectData(digestAlgorithm: DigestAlgorithm): ASN1Object {
                return DERSequence(arrayOf(
                    DERSequence(arrayOf(AuthenticodeObjectIdentifiers.SPC_SIPINFO_OBJID, sipInfo)),
                    digestInfo
                ))
            }
        }

        // Runs under an indeterminate progress report; the signer hands its result to
        // setSignature, which stores it in cmsSignature.
        progress.indeterminate("Signing") {
            AuthenticodeSigner(data.certificatePath.toTypedArray(), data.keyPair.private)
                .withSignaturesReplaced(true)
                .withTimestamping(true)
                .withTimestampingMode(TimestampingMode.AUTHENTICODE)
                .withTimestampingAuthority(data.timestampingServer)
                .sign(signable)
        }

        val sig = cmsSignature!!.encoded
        // Write signature header.
        val headerSize = 4
        // Plain ByteBuffer.allocate is big-endian, unlike allocate() below, so the header int is
        // written most significant byte first; the caller uses array(), so the final position does
        // not matter.
        val out = ByteBuffer.allocate(headerSize + sig.size)
        out.putInt(0x504B4358) // Magic header field.
        out.put(sig)
        return out
    }

    /**
     * Returns the whole name when there is no dot, e.g. README stays README, which
     * ContentTypesBuilder uses to detect extensionless files.
     */
    private fun fileExtension(file: String) = file.substringAfterLast('.')

    private val String.windowsPathSeparators: String get() = replace('/', '\\')

    private val String.unixPathSeparators: String get() = replace('\\', '/')

    private val Path.unix: String get() = toString().unixPathSeparators

    /**
     * The quoted key is read as a single HOCON key rather than a dotted path; unknown extensions
     * map to application/octet-stream, which counts as compressed.
     */
    private fun mimeEntry(file: String): String {
        val normalizedName = "\"${fileExtension(file)}\""
        return if (mimeMap.hasPath(normalizedName)) mimeMap.getString(normalizedName) else "application/octet-stream"
    }

    /**
     * E.g. the value image/png uncompressed gives image/png.
     */
    private fun fileNameToMime(file: String) = mimeEntry(file).substringBefore(' ')

    /**
     * With no space, substringAfter returns the whole value, so a plain MIME type means
     * compressed.
     */
    private fun isCompressed(file: String) = mimeEntry(file).substringAfter(' ') != "uncompressed"

    private fun allocate(size: Int) = ByteBuffer.allocate(size).order(LITTLE_ENDIAN)

    /**
     * The private key and the certificate chain go to the Authenticode signer; the first
     * certificate's subject is logged.
     */
    data class SigningData(
        val keyPair: KeyPair,
        val certificatePath: List<X509Certificate>,
        val timestampingServer: String
    )

    /**
     * Builds the AppxBlockMap.xml text incrementally: start opens a File element, block adds one
     * Block per 64 KiB block, end closes it, and done closes the document; no calls are allowed
     * after done.
     */
    private inner class BlockMapBuilder {
        private val xml = StringBuilder()
        // Readable from outside so writeContent and zipFile can skip block map calls once the map
        // is finalized.
        var done = false
            private set
        private val base64 = Base64.getEncoder()

        init {
            l("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>")
            l("<BlockMap xmlns=\"http://schemas.microsoft.com/appx/2010/blockmap\" HashMethod=\"http://www.w3.org/2001/04/xmlenc#sha256\">")
        }

        // Without pretty printing, indentation is trimmed and no newline is added, so the XML
        // comes out on one line.
        private fun l(s: String) {
            if (prettyXML) xml.append(s).append('\n') else xml.append(s.trim())
        }

        fun done(): String {
            require(!done)
            done = true
            l("</BlockMap>")
            return xml.toString()
        }

        fun start(fileName: String, uncompressedSize: UInt) {
            check(!done)
            val windowsStyleFileName = fileName.windowsPathSeparators
            // 30 is the fixed local header size, so LfhSize equals the bytes formatLocalHeader
            // writes for this name.
            val lfhSize = 30 + escapeFileName(fileName).toByteArray().size
            l("  <File Name=\"$windowsStyleFileName\" Size=\"$uncompressedSize\" LfhSize=\"$lfhSize\">")
        }

        fun block(hash: ByteArray, compressedBlockSize: Int) {
            check(!done)
            val encodedBlockHash = base64.encodeToString(hash)
            if (compressedBlockSize != -1)
                l("    <Block Hash=\"$encodedBlockHash\" Size=\"$compressedBlockSize\"/>")
            else
                l("    <Block Hash=\"$encodedBlockHash\"/>")
        }

        fun end() {
            check(!done)
            l("  </File>")
        }
    }

    /**
     * Builds [Content_Types].xml: one Default per distinct extension, one Override per
     * extensionless file, plus fixed overrides for the manifest and generated parts.
     */
    private inner class ContentTypesBuilder {
        /**
         * Extensions already emitted; the comparison is case-sensitive, so PNG and png give two
         * Default entries.
         */
        private val seenSoFar = hashSetOf<String>()

        private val xml = mutableListOf<String>()
        private var done = false

        init {
            xml += "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
            xml += "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
        }

        fun add(path: Path) {
            val ext = fileExtension(path.fileName.toString())
            val mime = fileNameToMime(path.fileName.toString())

            if (ext != path.fileName.toString()) {
                // The first file with a given extension sets its content type; later files with
                // that extension add nothing.
                if (seenSoFar.add(ext)) {
                    // A file extension.
                    xml += "  <Default Extension=\"$ext\" ContentType=\"$mime\"/>"
                }
            } else {
                // A file name without an extension.
                xml += "  <Override PartName=\"/${escapeFileName(path.unix)}\" ContentType=\"$mime\"/>"
            }
        }

        fun done(): String {
            require(!done)
            done = true

            if (!seenSoFar.contains("xml")) {
                // Ensures .xml files such as the manifest have a content type.
                xml += "  <Default Extension=\"xml\" ContentType=\"text/xml\"/>"
            }

            // The manifest override is added whether the manifest came from a string or from disk.
            xml += "  <Override PartName=\"/AppxManifest.xml\" ContentType=\"application/vnd.ms-appx.manifest+xml\"/>"
            xml += "  <Override PartName=\"/AppxBlockMap.xml\" ContentType=\"application/vnd.ms-appx.blockmap+xml\"/>"
            xml += "  <Override PartName=\"/AppxSignature.p7x\" ContentType=\"application/vnd.ms-appx.signature\"/>"
            xml += "  "
            xml += "</Types>"

            return xml.joinToString("\n").toUNIXLineEndings()
        }
    }

    /**
     * Digests of the package parts that make up the APPX hashes structure.
     */
    class AppxHashes {
        val zipFileRecords = MessageDigest.getInstance("SHA-256")
        val centralDirectory = MessageDigest.getInstance("SHA-256")
        val contentTypes = MessageDigest.getInstance("SHA-256")
        val blockMap = MessageDigest.getInstance("SHA-256")
        private val codeIntegrityCatalog by lazy { hasCICatalog = true; MessageDigest.getInstance("SHA-256") }

        private var hasCICatalog = false

        /**
         * Writes the 4-letter tag and the 32-byte digest; digest() also resets the MessageDigest,
         * so toByteArray gives the accumulated hashes only on its first call.
         */
        private fun write(to: DataOutputStream, sig: String, digest: MessageDigest) {
            to.writeBytes(sig)
            val hash = digest.digest()
            to.write(hash)
            Logger.trace { "Hash $sig: ${Hex.toHexString(hash)}" }
        }

        // Layout: "APPX", then for each part a four letter tag followed by its SHA-256 digest:
        //
        //  AXPC  the zip file records, in zip order
        //  AXCD  the central directory plus the end records, not including the signature entry
        //  AXCT  [Content_Types].xml
        //  AXBM  AppxBlockMap.xml
        //  AXCI  the code integrity catalog, only if one was hashed
        fun toByteArray(): ByteArray {
            // Without the AXCI part the result is 4 + 4 × (4 + 32) = 148 bytes.
            val baos = ByteArrayOutputStream()
            DataOutputStream(baos).use { out ->
                out.writeBytes("APPX")
                write(out, "AXPC", zipFileRecords)
                write(out, "AXCD", centralDirectory)
                write(out, "AXCT", contentTypes)
                write(out, "AXBM", blockMap)
                if (hasCICatalog)
                    write(out, "AXCI", codeIntegrityCatalog)
            }
            return baos.toByteArray()
        }
    }

    private companion object {
        /**
         * Characters percent-encoded in stored names; escaping changes name lengths, which the
         * central directory sizing accounts for.
         */
        private const val ESCAPED_CHARS = " !@#\$%^&*'()+,;=[]`{}"

        // Percent-encodes the characters in ESCAPED_CHARS, and the UTF-8 bytes of every character from DEL upwards.
        fun escapeFileName(name: String): String {
            // Other names containing [ or ] are escaped.
            if (name == "[Content_Types].xml") {
                // Stored under its literal name.
                return name;
            }
            // E.g. a b.txt becomes a%20b.txt, and é becomes %c3%a9 from its two UTF-8 bytes.
            return name.map { c ->
                when {
                    c in ESCAPED_CHARS -> escapeFileNameHex(c.code.toByte())
                    // Every other character below DEL, control characters included, is kept as it
                    // is.
                    c < 127.toChar() -> c.toString()
                    else -> c.toString().toByteArray().joinToString("") { escapeFileNameHex(it) }
                }
            }.joinToString("")
        }

        /**
         * Lowercase hex padded to two digits, e.g. # (0x23) gives %23.
         */
        private fun escapeFileNameHex(b: Byte) = "%" + b.toUByte().toString(16).padStart(2, '0')
    }
}
