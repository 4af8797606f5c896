package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.joinToLines

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.LinkedList

import net.jsign.pe.DataDirectoryType
import net.jsign.pe.PEFile
import net.jsign.pe.Section

import org.tinylog.Logger

val PEFile.rsrc get() = sections.single { it.name == ".rsrc" }.apply {
    // The section is loaded into one ByteBuffer, whose capacity is an Int.
    check(sizeOfRawData < Int.MAX_VALUE)
}

internal fun loadSection(section: Section, fromFile: FileChannel) = ByteBuffer.allocate(section.sizeOfRawData.toInt()).order(ByteOrder.LITTLE_ENDIAN).also {
    fromFile.read(it, section.pointerToRawData)
    // Flip leaves position 0 and limit at the bytes actually read, which can be fewer than the
    // section size.
    it.flip()
}

/** File offset of the PE signature, from e_lfanew at 0x3C (jsign keeps its own copy private). */
internal fun peHeaderOffset(file: FileChannel): Long =
    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).also { file.read(it, 0x3CL) }.getInt(0).toLong()

/**
 * File offset of [section]'s entry in the section table: after the 4 byte signature, the 20 byte COFF header and the
 * optional header come 40 byte entries, one per section.
 */
internal fun sectionHeaderOffset(file: FileChannel, pe: PEFile, section: Section): Long {
    val index = pe.sections.indexOfFirst { it.name == section.name && it.virtualAddress == section.virtualAddress }
    check(index >= 0)
    return peHeaderOffset(file) + 24 + pe.sizeOfOptionalHeader + 40L * index
}

/** Allows resources in the "resources" section of a PE file to be edited. */
class PEResourceEditor private constructor(
    rsrcBuffer: ByteBuffer,
    // RVA of the .rsrc section, needed to compute the RVAs of resource data and when relocating later sections.
    private val rsrcVirtualAddress: Int,
    val fileAlignment: Int) {

    init {
        require(rsrcBuffer.capacity() > 0)
        require(rsrcVirtualAddress > 0)
        require(fileAlignment > 0)
    }

    var rsrcBuffer: ByteBuffer = rsrcBuffer
        private set

    // Here we parse the resource directories into a tree we can then modify.
    // The root table is at the start of the section and subdirectories are read recursively.
    private val directoryTable: Table = Table(rsrcVirtualAddress).also {
        it.readFrom(rsrcBuffer)
    }

    /**
     * This map is built once at construction, so type entries the icon setter adds to the root
     * later are not in it.
     */
    private val entriesByName = directoryTable.entries
        .filter { it.nameOrWellKnownName != null }
        .associateBy { it.nameOrWellKnownName!! }

    override fun toString() = directoryTable.render()

    /** Returns the value of a resource by well known name, or by name. */
    fun getResource(typeName: String, index: Int): ByteBuffer {
        return getResourceFile(typeName, index).data
    }

    /** Returns the value of a resource by well known name, or by name, but treating it as a string. */
    fun getResourceAsString(typeName: String, index: Int): String {
        val resourceFile = getResourceFile(typeName, index)
        return resourceFile.asString
    }

    /** Replaces a resource by well known name, or by name */
    fun replaceResource(typeName: String, index: Int, newValue: ByteBuffer) {
        val entry = entriesByName[typeName] ?: error("No '$typeName' files in resource directory")
        val table = entry.data!! as Table
        val file = table.entries[index].enter().entries.single()
        val oldFile = file.data!! as File
        // The duplicate gets its own position and little-endian order without changing the
        // caller's buffer.
        file.data = File(newValue.duplicate().order(ByteOrder.LITTLE_ENDIAN), oldFile.codePage)
        rsrcBuffer = formatToBuffer()
    }

    private fun getResourceFile(name: String, index: Int): File {
        val entry = entriesByName[name] ?: throw IllegalArgumentException("No entries of type '$name' in resource directory")
        val table = entry.data!! as Table
        val file = table.entries[index].enter().entries.single()
        return file.data!! as File
    }


    //region Manifest

    /**
     * Returns the contents of the manifest as a string.
     *
     * Setting it replaces the first manifest resource.
     */
    var manifest: String
        get() = getResourceAsString("Manifest", 0)
        set(value) {
            // Encoded as ISO_8859_1, one byte per character, to match how a 1252 or 0 code page
            // resource is read back.
            val buf = ByteBuffer.wrap(value.toByteArray(charset = Charsets.ISO_8859_1))
            replaceResource("Manifest", 0, buf)
        }

    //endregion

    //region Icon

    var icons: List<ByteBuffer>
        get() {
            val iconGroupSection = entriesByName["Group Icon"] ?: return emptyList()
            val iconGroups = (iconGroupSection.data!! as Table).entries.map {
                it.enter().entries.single()
            }

            // The icon groups reference the individual images stored under the "Icon" type by ID.
            val iconSection = entriesByName["Icon"]!!
            val iconTable = iconSection.data!! as Table
            val iconEntries = iconTable.entries

            val results = LinkedList<ByteBuffer>()

            // Reconstruct an ICO file for each icon group from the group directory and the referenced images.
            Logger.debug { "Reconstructing ${iconGroups.size} icons" }
            for (iconGroupEntry in iconGroups) {
                val iconDataReader       = (iconGroupEntry.data!! as File).data.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                val (_, numSubImages)    = readIconDirectoryTableHeader(iconDataReader)
                Logger.debug { "Icon has $numSubImages sub-images" }

                // Parse the directory table.
                val RESOURCE_ENTRY_SIZE  = 12
                // Each ICO directory entry is 16 bytes: the 12 copied bytes plus a 4 byte file
                // offset. Two sub-images give 6 + 2*16 = 38 header bytes.
                val iconHeaderLength     = 6 + numSubImages * 16
                val resourceSize         = IntArray(numSubImages)
                val resourceId           = ShortArray(numSubImages)
                for (i in 0 until numSubImages) {
                    // A group entry is 14 bytes: these 8 bytes, a 4 byte size and a 2 byte
                    // resource ID.
                    iconDataReader.long      // raw DPI width/height data - skip it
                    resourceSize[i]   = iconDataReader.int.also { check(it in 0..Int.MAX_VALUE) }
                    resourceId[i]     = iconDataReader.short
                }

                // Copy the 6 byte header from the start of the group data.
                val ico = ByteBuffer.allocate(iconHeaderLength + resourceSize.sum()).order(ByteOrder.LITTLE_ENDIAN)
                // Rewind to reread the group data from the start, since the size and ID pass left
                // the position at its end.
                iconDataReader.rewind()
                iconDataReader.limit(6)
                ico.put(iconDataReader)  // header

                // Walk through the resources and write the ICO directory entries with offsets to the image data.
                var offset = iconHeaderLength
                for (i in 0 until numSubImages) {
                    // Limit the copy to the 8 metadata bytes and the 4 byte size so the 2 byte ID
                    // is not copied; the offset written next takes its place.
                    iconDataReader.limit(iconDataReader.position() + RESOURCE_ENTRY_SIZE)
                    ico.put(iconDataReader)
                    ico.putInt(offset)  // relative to the start of the ICO
                    offset += resourceSize[i]
                    // Restore the limit before reading the ID, or the short read would fail at the
                    // old limit.
                    iconDataReader.limit(iconDataReader.capacity())
                    iconDataReader.short        // resource ID, not written to output
                }
                // The header plus one 16 byte entry per image must exactly fill the directory part
                // before any pixel data is appended.
                check(ico.position() == iconHeaderLength)

                // Walk through the resources again and write data.
                for (i in 0 until numSubImages) {
                    // Group entries store the image ID as a signed short, so it is widened to
                    // unsigned 0..65535 to match the top-level IDs; -1 becomes 65535.
                    val id  = resourceId[i].toInt().mod(1 shl 16)
                    val iconDataResourceEntry = iconEntries.filter { it.id == id }.singleOrNull()?.enter()?.entries?.single()
                    if (iconDataResourceEntry == null) {
                        val knownIDs = iconEntries.map { it.id }
                        error("Icon group references ID $id but cannot find it (have: $knownIDs).")
                    }
                    val buf = (iconDataResourceEntry.data as File).data
                    ico.put(buf)
                }

                // The buffer was sized as header plus the sum of image sizes, so it must now be
                // full.
                check(ico.position() == ico.capacity())
                ico.flip()
                results.add(ico)
            }

            return results
        }
        set(value) {
            // Step 1. Remove existing icon data and create a fresh directory for 3 and 14.
            val iconGroupTable = getDirectoryForRewriting(14)
            val iconImageTable = getDirectoryForRewriting(3)

            // Loop over new icons, and store them.
            var nextResourceId: Short = 1
            // Image IDs start at 1 and group entry IDs start at 2000. Both counters run across all
            // icons, so every image and group gets a distinct ID.
            var nextDirectoryEntryId: Int = 2000
            for (iconBytes in value) {
                val reader = iconBytes.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                val (type, numSubImages) = readIconDirectoryTableHeader(reader)
                Logger.debug { "Processing icon with $numSubImages sub images" }

                // Build the group icon directory, which refers to the images by resource ID.
                val outputDirectory = ByteBuffer.allocate(6 + numSubImages*14).order(ByteOrder.LITTLE_ENDIAN)
                outputDirectory.putShort(type)
                // Resource type 1 marks an icon rather than a cursor.
                outputDirectory.putShort(1)
                outputDirectory.putShort(numSubImages.toShort())
                val subImageSizes = IntArray(numSubImages)
                val resourceIds   = IntArray(numSubImages)
                val subImageOffsets = IntArray(numSubImages)
                for (i in 0 until numSubImages) {
                    outputDirectory.putLong(reader.long)
                    val size = reader.int
                    subImageSizes[i] = size
                    outputDirectory.putInt(size)
                    // ICO offsets are relative to the start of the icon file, and they are used
                    // below to slice out each image.
                    subImageOffsets[i] = reader.int
                    val id = nextResourceId++
                    outputDirectory.putShort(id)
                    // Stored unsigned so it compares equal to the ID read back by the getter.
                    resourceIds[i] = id.toInt().mod(1 shl 16)
                    Logger.debug { "Subimage index $i (nid=$id) has $size bytes at offset ${subImageOffsets[i]}" }
                }
                check(outputDirectory.position() == outputDirectory.capacity())
                outputDirectory.flip()

                // Create a new blank top level entry and then enter it and populate with the directory table.
                val directoryEntry = directoryTable.Entry().apply {
                    // 1033 is the language ID and 1252 the code page used for every new leaf.
                    id = 1033
                    isSubDirectory = false
                    data = File(outputDirectory, 1252)
                }
                val topEntry = directoryTable.Entry().apply {
                    id = nextDirectoryEntryId++
                    isSubDirectory = true
                }
                val typeDir = Table(rsrcVirtualAddress)
                typeDir.entries += directoryEntry
                topEntry.data = typeDir

                // Create the new top level type directory for this icon.
                iconGroupTable.entries += topEntry

                // Write the actual pixel data into the directory tree alongside the directory we just made.
                for ((i, offset) in subImageOffsets.withIndex()) {
                    val size = subImageSizes[i]
                    val rawData = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
                    // Absolute bulk get copies size bytes from offset without moving either
                    // buffer's position, so the reader's position after the directory does not
                    // matter.
                    rawData.put(0, reader, offset, size)

                    // Create the leaf entry that holds the image data with codepage 1252.
                    val leafEntry =  directoryTable.Entry().apply {
                        id = 1033   // US
                        data = File(rawData, 1252)
                        isSubDirectory = false
                    }
                    // Add an entry with the image's resource ID and populate it with the leaf.
                    val datEntry = directoryTable.Entry().apply {
                        id = resourceIds[i]
                        isSubDirectory = true
                    }
                    val singletonDir = Table(rsrcVirtualAddress)
                    singletonDir.entries += leafEntry
                    datEntry.data = singletonDir

                    iconImageTable.entries += datEntry
                }
                // Keep the image entries sorted by ID.
                if (iconImageTable.entries.size > 1)
                    // Sorting happens after each icon, so entries stay ordered by resource ID as
                    // new ones are appended.
                    iconImageTable.entries.sortBy { it.id }
            }

            rsrcBuffer = formatToBuffer()
        }

    // Returns the top level directory table for the given type ID, creating it if missing, with all entries removed.
    private fun getDirectoryForRewriting(typeID: Int): Table {
        // An existing type table keeps its identity and only loses its entries. A missing one is
        // created and attached to the root.
        val old = directoryTable.entries.filter { it.id == typeID }.singleOrNull()?.enter()
        val fresh = old ?: run {
            val freshTable = Table(rsrcVirtualAddress)
            val entry = directoryTable.Entry()
            entry.id = typeID
            entry.isSubDirectory = true
            entry.data = freshTable
            directoryTable.entries.add(entry)
            freshTable
        }
        old?.entries?.clear()
        return fresh
    }

    private fun readIconDirectoryTableHeader(reader: ByteBuffer): Pair<Short, Int> {
        val type           = reader.short
        val resourceType   = reader.short.toInt()
        // The resource type is 1 for icons and 2 for cursors; only icons are supported.
        check(resourceType == 1) { "Cannot process CUR files (type $resourceType)" }
        val numSubImages   = reader.short.toInt().mod(1 shl 16)
        // The header is followed by one 16 byte directory entry per subimage.
        return Pair(type, numSubImages)
    }

    //endregion

    //region Low level manipulation of PE file

    /** Emits a serialized set of resource data for writing out to a file. */
    fun formatToBuffer(): ByteBuffer {
        // Result is buffer like:
        //
        //   [Directory tables and entries]  [names]  [data descriptors]  [padding]  [data ...]

        // Resource entries may be subdirectories so we recurse into those.
        fun walk(table: Table, function: (Table, List<Table>) -> Unit) {
            // Entries are entered in list order here. Both sizing and layout use this same walk,
            // so the offsets agree.
            val subdirs = table.entries.filter { it.isSubDirectory }.map { it.enter() }
            function(table, subdirs)
            subdirs.forEach { walk(it, function) }
        }

        // Measure the directory tables, the name strings, the data descriptors and the raw data.
        var dirEntryCount = 0
        var nameStringsSize = 0
        var dataSize = 0L
        var descriptors = 0

        walk(directoryTable) { table, _ ->
            val numEntries = table.entries.size
            dirEntryCount += numEntries * 8 + 16 // 16 header size, 8 per entry.
            val perDirectorySorted = table.entries.sortedBy { it.id ?: 0 }
            for (entry in perDirectorySorted) {
                val name = entry.name
                nameStringsSize += if (name == null) 0 else 2 /* prefix length */ + name.length*2
                val file = entry.data!! as? File
                if (file != null) {
                    // Add padding to align to quadword boundaries.
                    dataSize += file.data.capacity()
                    // Pads each item up to 8 bytes, to match the padding applied when the data is
                    // written. A 5 byte file adds 5, then 3.
                    dataSize += align(dataSize, 8)
                    // Each data descriptor is 16 bytes: RVA, size, code page and a reserved word.
                    descriptors += 16
                }
            }
        }

        val namesBaseOffset = dirEntryCount
        val descBaseOffset = namesBaseOffset + nameStringsSize
        // Padding inserted between the descriptors and the raw data, up to the next 16 byte boundary.
        val padding = align((descBaseOffset + descriptors).toLong(), 16).toInt()
        val endSection = dirEntryCount + nameStringsSize + descriptors + dataSize + padding

        // Round up to the file alignment.
        val totalSize = endSection + align(endSection, fileAlignment.toLong()).toInt()
        check(totalSize <= Int.MAX_VALUE) { "Can't edit file with >2GB of resources." }

        val result = ByteBuffer.allocate(totalSize.toInt()).order(ByteOrder.LITTLE_ENDIAN)

        // Lay out the tables and data, recording where each directory table and each data descriptor ends up.
        val tableOffsetMap = LinkedHashMap<Table, Int>()

        val dataBase = descBaseOffset + descriptors + padding
        val resourceDataOffsetMap = LinkedHashMap<File, Int>()

        var tableCursor = 0

        // The duplicates share the result's bytes but have their own positions, so descriptors and
        // data are written independently.
        val descriptorBuf = result.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { position(descBaseOffset) }
        val dataBuf = result.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { position(dataBase) }

        walk(directoryTable) { table, _ ->
            tableOffsetMap[table] = tableCursor
            tableCursor += 16 + table.entries.size * 8

            // Write resource data in order of ID.
            val entriesSorted = table.entries.sortedBy { it.id ?: 0 }.filter { it.isSubDirectory == false }
            for (entry in entriesSorted) {
                val rsrc = entry.data as File
                // This is an offset within the section. The section RVA is added when the
                // descriptor is written.
                val rva = dataBuf.position()
                // Rewind before and after the put so the whole buffer is copied now and on any
                // later format.
                rsrc.data.rewind()
                dataBuf.put(rsrc.data)
                rsrc.data.rewind()
                dataBuf.position(dataBuf.position() + align(dataBuf.position() + 0L, 8).toInt())

                // A leaf entry's offset points at its descriptor, not at the raw data.
                resourceDataOffsetMap[rsrc] = descriptorBuf.position()
                // Write the entry descriptor. 16 byte structure: data RVA, size, code page, reserved.
                descriptorBuf.putInt(rva + rsrcVirtualAddress)
                descriptorBuf.putInt(rsrc.data.capacity())
                descriptorBuf.putInt(rsrc.codePage)
                descriptorBuf.putInt(0)    // reserved
            }
        }

        // This runs as a separate pass because offsets are only known once every table and
        // descriptor has been placed.
        walk(directoryTable) { table, _ ->
            for (entry in table.entries.sortedBy { it.id ?: 0 }) {
                if (entry.isSubDirectory)
                    entry.offsetToData = tableOffsetMap[entry.enter()]
                else {
                    val file = entry.data as File
                    entry.offsetToData = resourceDataOffsetMap[file]
                }
            }
        }

        result.position(0)
        val writeState = WriteState(result, namesBaseOffset)
        // The map keeps walk order, and each table takes 16 + 8 per entry bytes, so writing the
        // tables one after another lands each at its recorded offset.
        tableOffsetMap.keys.forEach { table ->
            writeDirectoryTable(table, writeState)
        }
        result.position(0)
        result.limit(totalSize.toInt())
        return result
    }

    class File(val data: ByteBuffer, val codePage: Int) : FileOrTable() {
        val asString: String get() {
            // Code pages 0 and 1252 are both decoded as ISO_8859_1, one byte per character.
            val charset = when (codePage) {
                0    -> Charsets.ISO_8859_1
                1252 -> Charsets.ISO_8859_1
                1200 -> Charsets.UTF_16
                else -> throw UnsupportedOperationException("Unknown code page in text resource entry: $codePage")
            }
            return data.run {
                if (charset == Charsets.UTF_16)
                    // This decodes through a char buffer using the buffer's own byte order.
                    asCharBuffer().toString()
                else {
                    val bytes = ByteArray(capacity())
                    // An absolute get, so the resource can be read again.
                    get(0, bytes)
                    String(bytes, charset)
                }
            }
        }
    }

    sealed class FileOrTable

    // A resource directory table.
    class Table constructor(private val rsrcVirtualAddress: Int) : FileOrTable() {
        //x00     DWORD   Characteristics;
        //x04     DWORD   TimeDateStamp;
        //x08     WORD    MajorVersion;
        //x0A     WORD    MinorVersion;
        //x0C     WORD    NumberOfNamedEntries;
        //x0E     WORD    NumberOfIdEntries;
        //NumberOfNamedEntries + NumberOfIdEntries directory entries
        var characteristics: Int = 0
        var timestamp: Int = 0
        var version: Int = 0
        val entries = mutableListOf<Entry>()

        private data class ResourceEntryDescription(val rva: Int, val size: Int, val codePage: Int)

        inner class Entry {
            // An entry is identified either by a name string or by an integer ID.
            // At the top level the ID is the resource type, e.g. 3 for icons or 24 for manifests.
            var name: String? = null
            var id: Int? = null
            var offsetToData: Int? = null
            var data: FileOrTable? = null   // either a File or a Table if subdir
            var isSubDirectory: Boolean = false

            // Return the name of the resource, or it's well known name if it has one but this entry is by ID.
            val nameOrWellKnownName: String? get() {
                name?.let { return it }
                return when (id) {
                    1  -> "Cursor"
                    2  -> "Bitmap"
                    3  -> "Icon"
                    4  -> "Menu"
                    5  -> "Dialog"
                    6  -> "String"
                    7  -> "Font directory"
                    8  -> "Font"
                    9  -> "Accelerator"
                    10 -> "RCDATA"
                    11 -> "Message table"
                    12 -> "Group cursor"
                    14 -> "Group Icon"
                    16 -> "Version"
                    17 -> "Dialog include"
                    24 -> "Manifest"
                    else -> null
                }
            }

            fun enter(): Table {
                check(isSubDirectory)
                return data!! as Table
            }

            internal fun readNamed(buf: ByteBuffer) {
                // Offset of the name string within the section, with the high bit set.
                val nameOffset = buf.int and 0x7fffffff
                // Offset to the data; the high bit is set if it points to a subdirectory.
                val offset = buf.int.let {
                    // A negative value means the high bit is set, which marks a subdirectory.
                    isSubDirectory = it < 0
                    if (isSubDirectory) it and 0x7fffffff else it
                }
                // The length counts UTF-16 code units, so the string takes twice that many bytes.
                val nameLen = buf.getShort(nameOffset).toUInt()
                name = buf.slice(nameOffset + 2, (nameLen * 2u).toInt()).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString()
                offsetToData = offset
                readRest(buf)
            }

            internal fun readUnnamed(buf: ByteBuffer) {
                id = buf.int
                // Offset to the data; the high bit is set if it points to a subdirectory.
                offsetToData = buf.int
                isSubDirectory = offsetToData!! < 0
                readRest(buf)
            }

            private fun readRest(buf: ByteBuffer) {
                data = if (isSubDirectory) {
                    loadSubDirectory(buf)
                } else {
                    val rsrcEntry = readResourceDataDescription(buf)
                    val rva = rsrcEntry.rva
                    val size = rsrcEntry.size
                    val codePage = rsrcEntry.codePage
                    check(rva > 0)
                    check(size > 0)
                    check(rsrcVirtualAddress > 0)
                    // The descriptor holds an RVA, so subtracting the section RVA gives the offset
                    // within the buffer.
                    val offset = rva - rsrcVirtualAddress
                    check(offset >= 0)
                    File(buf.slice(offset, size), codePage)
                }
            }

            private fun loadSubDirectory(buf: ByteBuffer): Table {
                val offset = offsetToData ?: error("Not parsed")
                val child = Table(rsrcVirtualAddress)
                // The subdirectory is read through a duplicate, so the parent's position stays on
                // its next entry.
                val reader = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                val trueOffset = offset and 0x7fffffff  // strip MSB
                reader.position(trueOffset)
                child.readFrom(reader)
                return child
            }

            private fun readResourceDataDescription(rsrc: ByteBuffer): ResourceEntryDescription {
                check(isSubDirectory == false)
                // The 16 byte descriptor is sliced at its offset, leaving the shared buffer's
                // position unchanged.
                val buf = rsrc.slice(offsetToData!!, 16).order(ByteOrder.LITTLE_ENDIAN)
                val rva = buf.int
                val size = buf.int
                val codePage = buf.int
                return ResourceEntryDescription(rva, size, codePage)
            }
        }

        /**
         * Reads from the buffer's current position and advances it. The 16 byte header is followed
         * by 8 bytes per entry.
         */
        fun readFrom(buf: ByteBuffer) {
            check(buf.order() == ByteOrder.LITTLE_ENDIAN)
            characteristics = buf.int
            timestamp = buf.int
            // One int holds both the major and minor version words, and it is written back the
            // same way.
            version = buf.int
            // The counts are unsigned 16 bit values, so they are widened to 0..65535.
            val numNamedEntries = buf.short.toInt().mod(1 shl 16)
            val numIdEntries = buf.short.toInt().mod(1 shl 16)
            // Load entries.
            // Named entries must come before numbered entries.
            entries.clear()
            repeat(numNamedEntries) {
                entries += Entry().also { it.readNamed(buf) }
            }
            repeat(numIdEntries) {
                entries += Entry().also { it.readUnnamed(buf) }
            }
        }

        fun render(): String {
            fun render(table: Table, depth: Int): String {
                return table.entries.map { entry ->
                    val name = (if (depth == 0) entry.nameOrWellKnownName else null) ?: entry.id!!.toString()
                    val descr = if (entry.isSubDirectory) {
                        "\n" + render(entry.data as Table, depth + 1).prependIndent("  ").trimEnd()
                    } else {
                        "  [file, codepage ${(entry.data as File).codePage}]"
                    }
                    "• $name" + descr
                }.joinToLines(separator = "\n")
            }

            return render(this, 0)
        }
    }

    private data class WriteState(val buf: ByteBuffer, var namesCursor: Int)

    private fun writeDirectoryTable(directory: Table, writeState: WriteState) {
        // Offsets to subdirectories are flagged with the high bit.
        fun writeOffsetToData(buffer: ByteBuffer, entry: Table.Entry) {
            val offset = entry.offsetToData!!
            if (entry.isSubDirectory)
                buffer.putInt(offset or 0x80000000.toInt())
            else
                buffer.putInt(offset)
        }

        val buf = writeState.buf
        val order = buf.order()
        check(order == ByteOrder.LITTLE_ENDIAN)
        buf.putInt(directory.characteristics)
        buf.putInt(directory.timestamp)
        buf.putInt(directory.version)
        val numNamedEntries = directory.entries.count { it.name != null }
        val numIdEntries  = directory.entries.size - numNamedEntries
        buf.putShort(numNamedEntries.toShort())
        buf.putShort(numIdEntries.toShort())
        val (named, numbered) = directory.entries.partition { it.name != null }
        for (namedEntry in named) {
            // Write the offset to the name.
            val name = namedEntry.name!!
            // A name entry holds the name's section offset with the high bit set. The name is
            // stored as a 16 bit length in characters followed by UTF-16LE text.
            buf.putInt(writeState.namesCursor or 0x80000000.toInt())
            val nameData = name.toByteArray(Charsets.UTF_16LE)
            // Absolute puts write the name without moving the table cursor.
            buf.putShort(writeState.namesCursor, name.length.toShort())
            writeState.namesCursor += 2
            buf.put(writeState.namesCursor, nameData)
            writeState.namesCursor += nameData.size
            writeOffsetToData(buf, namedEntry)
        }
        // ID entries are written sorted by ID.
        for (unnamedEntry in numbered.sortedBy { it.id }) {
            buf.putInt(unnamedEntry.id!!)
            writeOffsetToData(buf, unnamedEntry)
        }
    }

    fun saveTo(file: FileChannel) {
        file.position(0L)
        val pe = PEFile(file)

        // If the new resources fit into the existing section they are rewritten in place. Otherwise the old
        // section is blanked, the new data is appended to the end of the file and the section table, the data
        // directories of the following sections and the image size are updated.
        check(fileAlignment == pe.fileAlignment.toInt())
        check(file.isOpen)
        val entry = pe.rsrc
        val newSize = rsrcBuffer.capacity()
        // The virtual size is the used length rounded up to 8, while the raw size is the
        // file-aligned capacity.
        val newVirtualSize = rsrcBuffer.limit() + align(rsrcBuffer.limit()+0L, 8)
        // The new raw size must be a multiple of the file alignment, because later sections and
        // the appended data rely on it.
        check(newSize.mod(pe.fileAlignment.toInt()) == 0)
        if (newSize > entry.sizeOfRawData) {
            // New file content is bigger than the old, so we have to move the section.

            // Blank the old section data.
            file.write(ByteBuffer.allocate(entry.sizeOfRawData.toInt()), entry.pointerToRawData)
            // Pads the file to the alignment so the appended section starts on an aligned offset.
            pe.pad(pe.fileAlignment.toInt())

            // Append to the end of the file our new .rsrc section data.
            val rsrcPos = file.size()
            check(file.size().mod(pe.fileAlignment) == 0L)
            val rsrcData = rsrcBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            rsrcData.limit(rsrcData.capacity())
            file.write(rsrcData, rsrcPos)
            pe.pad(8)

            // Now rewrite the section table.
            val newPEHeader = ByteBuffer.allocate(16).also {
                it.order(ByteOrder.LITTLE_ENDIAN)
                it.putInt(newVirtualSize.toInt())
                it.putInt(rsrcVirtualAddress)
                it.putInt(newSize)
                it.putInt(rsrcPos.toInt())
            }
            check(rsrcPos + newSize <= file.size())
            // Offset 8 in a section header is VirtualSize, followed by VirtualAddress,
            // SizeOfRawData and PointerToRawData. These are the four ints written here.
            file.write(newPEHeader.flip(), sectionHeaderOffset(file, pe, entry) + 8)

            pe.getDataDirectory(DataDirectoryType.RESOURCE_TABLE).write(rsrcVirtualAddress.toLong(), newVirtualSize.toInt())

            // Move the virtual addresses of the sections after our rsrc section, in the section table,
            // each aligned to the section alignment.
            var rvaBase = rsrcVirtualAddress + newVirtualSize + align(newVirtualSize, pe.sectionAlignment)
            for (afterRsrc in pe.sections.drop(pe.sections.indexOfFirst { it.name == ".rsrc" } + 1)) {
                val posSectionPEHD = sectionHeaderOffset(file, pe, afterRsrc)
                val posSectionActualData = afterRsrc.virtualAddress
                val sizeSectionActualData = afterRsrc.virtualSize
                Logger.trace { "Relocating ${afterRsrc.name} to new RVA 0x${rvaBase.toString(16)} from 0x${posSectionActualData.toString(16)}" }
                // Offset 12 in the section header is VirtualAddress.
                file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(rvaBase.toInt()).flip(), posSectionPEHD + 12)
                // A data directory pointing at the old address of this section must move with it.
                val dataDirectory = DataDirectoryType.values().map { pe.getDataDirectory(it) }.singleOrNull { it.virtualAddress == posSectionActualData }
                // Not every PE section has an associated data directory - only those that hold various special metadata for the executable.
                dataDirectory?.write(rvaBase, sizeSectionActualData.toInt())

                rvaBase += sizeSectionActualData + align(sizeSectionActualData, pe.sectionAlignment)
            }

            // Finally rewrite the cached total size of the image in the optional header.
            val sizeOfImage = computeSizeOfImage(pe, rvaBase)
            val newSizeOfImageBuf = ByteBuffer.allocate(4)
            newSizeOfImageBuf.order(ByteOrder.LITTLE_ENDIAN).putInt(sizeOfImage.toInt()).flip()
            // SizeOfImage sits after the 4 byte signature, the 20 byte COFF header and 56 bytes of
            // the optional header.
            file.write(newSizeOfImageBuf, peHeaderOffset(file) + 80 /* offset to size of image */)
        } else {
            Logger.debug { "Rewriting .rsrc section in place" }
            file.write(rsrcBuffer, entry.pointerToRawData)
            // The tail of the old raw area is zeroed so no stale resource bytes remain.
            val padSz = entry.sizeOfRawData - rsrcBuffer.limit()
            check(padSz >= 0 && padSz <= Int.MAX_VALUE)
            file.write(ByteBuffer.allocate(padSz.toInt()), entry.pointerToRawData + newSize)
        }

        // The checksum covers the whole file, so it is recomputed after every edit.
        pe.updateChecksum()
    }

    /** Returns size in bytes of a fully loaded PE file, i.e. with all sections expanded in memory. */
    private fun computeSizeOfImage(pe: PEFile, rvaBase: Long): Long {
        // The end of the image is rounded up to the section alignment and expressed relative to the image base.
        var absVA = rvaBase + pe.imageBase
        // Rounds the end of the image up to the section alignment.
        absVA += align(absVA, pe.sectionAlignment)
        val rvaOfEndOfImage = absVA - pe.imageBase
        check(rvaOfEndOfImage.mod(pe.sectionAlignment) == 0L)
        return rvaOfEndOfImage
    }

    /** Returns the number of bytes needed to round pos up to a multiple of alignment, not the rounded value. */
    private fun align(pos: Long, alignment: Long): Long {
        // Do we have to align at all?
        val rem = pos.mod(alignment)
        val leftToNext = (alignment - rem)
        if (leftToNext == alignment)
            return 0L
        return leftToNext
    }

    //endregion

    companion object {
        /**
         * Reads the .rsrc section and records its RVA and the file alignment, which saveTo later
         * checks against the file.
         */
        fun loadFrom(file: FileChannel): PEResourceEditor {
            file.position(0L)
            val pe = PEFile(file)
            val rsrcBuffer = loadSection(pe.rsrc, file)
            val virtAddr = pe.rsrc.virtualAddress.toInt()
            val alignment = pe.fileAlignment.toInt()
            return PEResourceEditor(rsrcBuffer, virtAddr, alignment)
        }
    }
}
