/*
 * Unpacks zip archives and tar-family archives, compressed or not, into a directory, and builds
 * tarballs and zip files from a directory tree, reporting progress to the shell's progress
 * tracker. unzipImpl picks the destination and hands off to extractZipFile or extractTarball. Both
 * pass every entry to extractAnArchiveEntry along with one ArchiveExtractionState, which collects
 * symlinks, the remap exclusion count and whether all entries share a single top-level directory.
 * finishArchiveExtraction has to run only after every entry is written, because it acts on that
 * state. tarImpl writes to a hidden temporary file and then renames it, while zip compresses
 * entries in parallel into fragment files and then joins them.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.assertIsFile
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.progress.indeterminate
import hydraulic.progress.inputStreamWithProgress
import hydraulic.progress.withProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.util.Date
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.moveTo
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import kotlin.math.absoluteValue
import kotlin.text.Charsets
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.kotlin.Logger

/**
 * An explicit destination is resolved against dir() and normalized. Without one, a ".zip" file
 * unpacks into a directory named after the file minus its last extension, so "app.zip" becomes
 * "app", and any other file unpacks into dir(). For example, "app.tar.gz" goes straight into the
 * current directory.
 */
fun Shell.unzipImpl(
    file: Path,
    destinationDirectory: Path?,
    options: Shell.ExtractOptions
) {
    assertIsFile(file)

    val name = file.fileName.toString()
    val dest = when {
        destinationDirectory != null -> (dir() / destinationDirectory).normalize()
        name.endsWith(".zip") -> path(name.substringBeforeLast("."))
        else -> dir()
    }

    mkdir(dest)

    log("unzip {} {}", file, dest)

    // The format choice looks only at the case-sensitive ".zip" suffix. Every other name,
    // "APP.ZIP" included, goes through extractTarball, where format detection on the content
    // decides how it is read.
    if (name.endsWith(".zip"))
        extractZipFile(file, dest, name, options)
    else
        extractTarball(file, dest, name, options)
}

@Suppress("BlockingMethodInNonBlockingContext")
private fun Shell.extractZipFile(
    file: Path,
    dest: Path,
    name: String,
    options: Shell.ExtractOptions?
) {
    val state = ArchiveExtractionState()

    // All entries are listed up front so the progress total is known in advance. Progress then
    // advances once per entry, including directories and entries that end up skipped or excluded.
    ZipFile(FileChannel.open(file, StandardOpenOption.READ)).use { zipFile ->
        val entries = zipFile.entries.toList()
        val progress = ProgressEmitter(
            ProgressReport("Extracting ${file.fileName}", entries.size.toLong()),
            progressTracker
        )

        for (entry in entries) {
            // For a zip symlink entry this stream holds the link target and not file content.
            // extractAnArchiveEntry reads it in that case.
            zipFile.getInputStream(entry).use { entryStream ->
                extractAnArchiveEntry(entry, name, state, dest, options?.remapSpec, entryStream)
            }
            progress.increment()
        }
    }

    finishArchiveExtraction(state, options, dest)
}

private fun Shell.extractTarball(
    file: Path,
    dest: Path,
    name: String,
    options: Shell.ExtractOptions?
) {
    val state = ArchiveExtractionState()

    // Progress here counts bytes read from the file on disk, which is the compressed size. The 2
    // MiB buffer gives the detection calls below the mark/reset support they need.
    file.inputStreamWithProgress(progressTracker, "Extracting " + file.fileName).buffered(2 * 1024 * 1024).use {
        // .buffered() won't rewrap if it's unnecessary.
        val ais = try {
            // The compressor factory detects gzip, bzip2, xz and similar formats from magic bytes,
            // then marks and resets the stream. When it finds nothing, the CompressorException
            // path reads the same stream from its start as a plain archive.
            openArchive(file, dest, name, CompressorStreamFactory().createCompressorInputStream(it))
        } catch (e: CompressorException) {
            // Wasn't compressed.
            openArchive(file, dest, name, it)
        }

        val archiveSpecificRemapper = options?.remapSpec
        // This is declared outside the loop so the failure message can name the entry being read.
        // If it is still null, reading failed before the first entry.
        var entry: ArchiveEntry? = null

        try {
            while (true) {
                entry = ais.nextEntry ?: break
                // canReadEntryData returns false for entries that use features the stream cannot
                // decode. Stopping here avoids writing truncated or garbled files.
                if (!ais.canReadEntryData(entry))
                    throw UserError("Unable to read ${entry.name} from $name, check for corrupted archive or exotic features.")
                extractAnArchiveEntry(entry, name, state, dest, archiveSpecificRemapper, ais)
            }
        } catch (e: Exception) {
            // On a CRC error, link the archive into the working directory so it can be inspected.
            if (e.message?.contains("CRC32 error") == true) {
                // Path.of with a bare file name resolves against the JVM's working directory, not
                // the shell's dir(). createLink throws if the name is already taken, so any
                // existing file is deleted first. A hard link only works when both paths are on
                // the same file system.
                Logger.error("CRC32 error, linking $file to PWD for inspection.")
                Files.deleteIfExists(Path.of(file.fileName.toString()))
                Files.createLink(Path.of(file.fileName.toString()), file)
            }

            // Every failure in the loop, UserError included, is rethrown wrapped in an IOException
            // that names the entry.
            throw IOException("Extraction failed whilst reading " + (entry?.name ?: "first entry [unknown name]"), e)
        }
    }

    finishArchiveExtraction(state, options, dest)
}

/**
 * Symlinks are created only after every entry is on disk, so link creation does not depend on the
 * order of entries in the archive.
 */
private fun Shell.finishArchiveExtraction(
    state: ArchiveExtractionState,
    options: Shell.ExtractOptions?,
    dest: Path
) {
    // Now that the archive is expanded the additional state we built up can be acted on.
    createSymlinkFarm(state.symlinks)

    // Suppose every entry sits under "pkg-1.0/" and skipSingleRoot is set. The contents of
    // dest/pkg-1.0 are then moved up into dest. Renaming the root to a random temporary name first
    // means that a child also called "pkg-1.0" cannot collide with its own parent during the move.
    if (state.singleRoot && options?.skipSingleRoot == true) {
        val temp = dest / "tmp-${Random().nextLong().absoluteValue}"
        val realRoot = dest / state.lastRoot!!
        // The root can be missing when remapping excluded all of its entries, or when every entry
        // was skipped.
        if (realRoot.notExists()) {
            log("No files were left in the single root directory, probably an empty archive or remap rules are the cause (there were ${state.numExclusions} remap exclusions)")
            return
        }
        // If the single root is a regular file, meaning the archive held one file, it stays where
        // it is.
        if (realRoot.isDirectory()) {
            realRoot.moveTo(temp)
            // Now move the nested root contents to us.
            mv(temp, dest)
        }
    }
}

private fun Shell.extractAnArchiveEntry(
    entry: ArchiveEntry,
    name: String,
    state: ArchiveExtractionState,
    dest: Path,
    remapSpec: RemapSpec?,
    archiveStream: InputStream
) {
    // Reject absolute paths, paths that change when normalized and paths that lead out of the destination, to guard
    // against `../` attacks.
    val entryPath = try {
        // Examples: "a/../b" normalizes to "b", which differs from the original, so it is
        // rejected. "../x" is unchanged by normalization but starts with "..", so it is rejected.
        // "dir/" parses as "dir" and passes. "./" becomes an empty path and is skipped further
        // down.
        Paths.get(entry.name.removePrefix("./")).also {
            if (it.isAbsolute)
                throw Exception("Absolute path but archives should only contain relative paths: $it")
            val normalized = it.normalize().toString()
            // The blank exemption lets paths that normalize to nothing, such as ".", get through
            // this check.
            if (normalized != it.toString() && normalized.isNotBlank())
                throw Exception("Path changed during normalization, possible attack? $it became $normalized")
            if (it.normalize().startsWith(".."))
                throw Exception("Path leads out of the destination directory, possible attack? $it")
        }
    } catch (e: Exception) {
        // Paths.get can also throw InvalidPathException, for example for characters the local file
        // system forbids. That case is reported the same way, which is why the message mentions
        // the operating system.
        throw UserError("Entry in ${name} has a bad file name: " + entry.name + ", check for wrong operating system?", e)
    }

    if (entryPath.toString().isBlank())
        return  // Archive root dir scanned

    // Single-root detection compares the first name element of each entry. With "pkg/a" and
    // "pkg/b" the flag stays set, but "README" clears it. Detection uses the paths before
    // remapping, so entries that are later excluded or skipped still count. lastRoot is moved onto
    // dest's file system so that dest / lastRoot resolves later.
    if (state.lastRoot == null) {
        // First iteration, try to identify if this archive has a single root.
        state.lastRoot = entryPath.first().switchFileSystem(dest.fileSystem)
    } else if (state.singleRoot && state.lastRoot.toString() != entryPath.first().toString()) {
        // Oh oh, found another.
        state.singleRoot = false
    }

    // Apply the remap spec, if any, to the location of the file.
    val newDest = if (remapSpec != null) {
        // The remap spec always receives the path joined with forward slashes, whatever the host
        // OS. A null result excludes the entry, and those exclusions are counted for the message
        // in finishArchiveExtraction.
        val fileStr = entryPath.joinToString("/")
        val remap = remapSpec.map(fileStr)
        if (remap == null) {
            logVerbose("unzip: skipping due to remap spec exclusion: {}", entryPath)
            state.numExclusions += 1
            return
        } else {
            logVerbose("Remapped $fileStr to $remap")
            dest / remap
        }
    } else {
        dest / entryPath
    }

    // Skip stuff we don't understand yet
    val tarEntry = entry as? TarArchiveEntry
    // Only tar entries can fall into these categories. Zip and ar entries always get past this
    // check.
    val notYetSupportedFileTypeName = when {
        tarEntry?.isLink == true -> "Hard link"
        tarEntry?.isSparse == true -> "Sparse file"
        tarEntry?.isBlockDevice == true || tarEntry?.isCharacterDevice == true -> "Device file"
        tarEntry?.isFIFO == true -> "FIFO"
        else -> null
    }
    if (notYetSupportedFileTypeName != null) {
        Logger.warn { "Skipping archive entry as this type of file is not yet supported: ${entryPath}: $notYetSupportedFileTypeName" }
        return
    }

    // Only tar and zip entries can be symlinks. ar entries are always treated as plain files.
    val isSymlink = tarEntry?.isSymbolicLink == true
            || (entry as? ZipArchiveEntry)?.isUnixSymlink == true
    if (entry.isDirectory) {
        newDest.createDirectories()
    } else {
        newDest.parent.createDirectories()
        // Links are not created here. They are stored in state.symlinks under their final location
        // and created together in finishArchiveExtraction.
        if (isSymlink) {
            if (entry is TarArchiveEntry) {
                // We need to fix these to work with a different OS.
                val target = if (entry.linkName.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows()) {
                    Paths.get("${dir().root.toString().first()}:" + entry.linkName.replace('/', '\\'))
                } else {
                    Paths.get(entry.linkName).switchFileSystem(dir().fileSystem)
                }
                state.symlinks[newDest] = target
            } else {
                // ZIP symlinks store the link target as the entry data.
                val target = Paths.get(String(archiveStream.readAllBytes())).switchFileSystem(dir().fileSystem)
                state.symlinks[newDest] = target
            }
        } else {
            val name = "Extracting ${newDest.fileName}"
            trace { "$name [starting]" }
            val time = System.nanoTime()
            try {
                // CREATE together with TRUNCATE_EXISTING overwrites any file already at this
                // location in the destination.
                newDest.outputStream(StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE).buffered().use {
                    // Note: do not close the stream, we're given it and not responsible
                    archiveStream.fasterTransferTo(it)
                }
            } finally {
                trace { "$name [finished, took ${Duration.ofNanos(System.nanoTime() - time).toMillis()} msec]" }
            }
            // Preserve the modification time recorded in the archive.
            val mtime = FileTime.fromMillis(entry.lastModifiedDate.time)
            // The timestamp is set after the use block has closed the output. Writing and closing
            // the file would otherwise replace it. Only regular files get archived times.
            // Directories and links keep the times they got when created.
            Files.setLastModifiedTime(newDest, mtime)
        }
    }

    // Apply the archived permissions, except to symlinks.
    if (!isSymlink) {
        // A zip unixMode of 0 means the archive stored no Unix attributes, so those files keep
        // their default permissions. Directories get their archived mode here too, after
        // createDirectories.
        when (entry) {
            is TarArchiveEntry -> newDest.setPosixMode(UNIXModes.convertOctalPermissions(entry.mode))
            is ArArchiveEntry -> newDest.setPosixMode(UNIXModes.convertOctalPermissions(entry.mode))
            is ZipArchiveEntry -> if (entry.unixMode != 0) newDest.setPosixMode(UNIXModes.convertOctalPermissions(entry.unixMode))
        }
    }
}

/**
 * Creates a tarball containing the source directory at the given destination.
 *
 * @param destination file name. The compression is chosen from its extension:
 * .tar (uncompressed), .tar.gz, .tar.bz2, .tar.Z, .tar.xz or .tar.zstd.
 * @return path to the tarball
 */
fun Shell.tarImpl(
    destination: Path,
    source: Path,
    options: Shell.TarOptions?
): Path {
    // The temporary file sits in the destination's directory and ends with the same suffix, so the
    // extension check below works on its name and the final rename stays inside one directory. On
    // any exception it is deleted and the destination is left untouched.
    val tmpDest = destination.parent / ".tmp-${destination.fileName}"
    try {
        val fn = tmpDest.fileName.toString()
        val compressor = when {
            fn.endsWith(".tar") -> null
            fn.endsWith(".tar.gz") -> "gz"
            fn.endsWith(".tar.bz2") -> "bzip2"
            fn.endsWith(".tar.Z") -> "z"
            fn.endsWith(".tar.xz") -> "xz"
            fn.endsWith(".tar.zstd") -> "zstd"
            else -> error("Should be unreachable: unknown archive extension: $tmpDest")
        }
        tmpDest.outputStream().buffered().let {
            // The tar stream wraps the compressor, which wraps the buffered file stream. Closing
            // the tar stream in use therefore closes the whole chain.
            if (compressor == null) it else CompressorStreamFactory().createCompressorOutputStream(compressor, it) ?: it
        }.let {
            TarArchiveOutputStream(it).apply {
                // Non-ASCII names are written as PAX headers, and names too long for the classic
                // header are written as GNU long-name entries.
                setAddPaxHeadersForNonAsciiNames(true)
                // Use PAX headers for numbers too large for the classic header, e.g. files over 8GB.
                setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
            }
        }.use {
            val report = ProgressReport("Creating ${destination.fileName}", units = Progress.Units.BYTES)
            progressTracker.accept(report)

            // Sizes are read in parallel during the walk and summed into the expected byte total.
            // A tree with no file content, such as empty directories only, would sum to 0, so the
            // total becomes 1 instead.
            val files = walkImpl(source).use { stream ->
                stream.parallel().map {
                    val len = if (it.isRegularFile()) it.fileSize() else 0L
                    Pair(it, len)
                }.toList()
            }
            val totalBytes = files.sumOf { it.second }

            var progress = report.withExpectedTotal(if (totalBytes == 0L) 1L else totalBytes)
            progressTracker.accept(progress)

            for ((fp, size) in files) {
                // With rootDirectory "app", source/bin/x becomes "app/bin/x". The source itself
                // relativizes to "", which becomes "app/" and is archived as the top directory.
                // Without a rootDirectory the name is blank and it is skipped.
                val entryName = (options?.rootDirectory?.let { "$it/" } ?: "") + fp.relativeTo(source)
                if (entryName.isBlank()) continue
                val isDir = fp.isDirectory()
                val isSymLink = fp.isSymbolicLink()
                val entry = if (isSymLink) {
                    TarArchiveEntry(entryName, TarConstants.LF_SYMLINK).apply {
                        // A target such as "c:\opt\x" is stored as "/opt/x". Only a lowercase "c:"
                        // prefix is removed.
                        linkName = fp.readSymbolicLink().toString().replace('\\', '/').removePrefix("c:")
                    }
                } else {
                    TarArchiveEntry(fp, entryName)
                }
                // A fixed options.mtime gives every entry the same time. Otherwise the file's own
                // time is used, without following links, so a symlink keeps its own time and not
                // its target's.
                entry.modTime = Date.from(options?.mtime ?: fp.getLastModifiedTime(LinkOption.NOFOLLOW_LINKS).toInstant())
                // Only the mtime is kept: the file's other times would go into PAX headers that dpkg and GNU tar can't read.
                entry.creationTime = null; entry.lastAccessTime = null; entry.statusChangeTime = null
                // Owner and group are changed only when options supply them. Otherwise the values
                // read from the file are kept.
                options?.userID?.let { entry.setUserId(it) }
                options?.groupID?.let { entry.setGroupId(it) }

                if (isDir) {
                    // The mode combines the permission bits with the Unix file-type flag.
                    entry.mode = UNIXModes.getMode(fp.getPosixMode(false)) or UnixStat.DIR_FLAG
                } else {
                    entry.mode = UNIXModes.getMode(fp.getPosixMode(false)) or UnixStat.FILE_FLAG
                }

                it.putArchiveEntry(entry)
                if (!isDir && !isSymLink) {
                    // Only regular files carry content. Progress advances by the size measured
                    // during the walk, not by the bytes actually copied.
                    fp.inputStream().withProgress(progressTracker, progress).use { input -> input.fasterTransferTo(it) }
                    progress = progress.withIncremented(size)
                }
                it.closeArchiveEntry()
            }

            // finish writes the tar end-of-archive records. It has to run before use closes the
            // stream chain.
            it.finish()
        }

        // REPLACE_EXISTING lets the rename overwrite an existing tarball. The returned path is the
        // final destination.
        return tmpDest.moveTo(destination, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
        tmpDest.deleteIfExists()
        throw e
    }
}

/**
 * Symlinks are followed only under ALWAYS_FOLLOW. Otherwise they are stored as link entries.
 * Fragment files are named ".<destination>-fragment-N" in the destination's directory. The counter
 * is atomic because fragments can be created from different pool threads.
 */
fun Shell.zip(source: Path, destination: Path) {
    // Entries are compressed in parallel into temporary fragment files next to the destination, then combined.
    val parallelThreads = Runtime.getRuntime().availableProcessors()
    val executor = Executors.newFixedThreadPool(parallelThreads)
    val fragmentCounter = AtomicInteger()
    val creator = ParallelScatterZipCreator(executor) {
        val fragment = destination.parent / ".${destination.fileName}-fragment-${fragmentCounter.incrementAndGet()}"
        return@ParallelScatterZipCreator NIOScatterGatherBackingStore(fragment)
    }
    // Unlike tarImpl, this writes straight to the destination, truncating any existing file.
    val channel = FileChannel.open(destination,
            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.CREATE)
    val out = ZipArchiveOutputStream(channel)
    try {
        val files = indeterminate(progressTracker, "Preparing to zip file tree") {
            val walkOptions: Array<out FileVisitOption> =
            if (symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW)
                arrayOf(FileVisitOption.FOLLOW_LINKS)
            else
                arrayOf()
            Files.walk(source, *walkOptions).use { it.toList() }
        }
        for (file in files
                .withProgress(progressTracker, ProgressReport("Zip: Compressing files"))) {
            // The source root itself is skipped so that every entry name is relative to it.
            if (file == source) {
                continue
            }
            // Zip entry names use forward slashes.
            var entryName = file.relativeTo(source).toString().replace('\\', '/')
            if (!file.isSymbolicLink() && file.isDirectory() && !entryName.endsWith('/')) {
                // Directory entries are marked by a trailing slash.
                entryName += "/"
            }
            val entry = ZipArchiveEntry(entryName)
            // The mode is read before the file type is known, and symlinks then get the link flag
            // added. extractAnArchiveEntry relies on that flag, through isUnixSymlink, to
            // recognize links.
            entry.unixMode = UNIXModes.getMode(file.getPosixMode(false))
            if (file.isSymbolicLink()) {
                entry.unixMode = entry.unixMode or UnixStat.LINK_FLAG
            } else {
                entry.externalAttributes = entry.externalAttributes or 0x80000000L
            }
            val mtime = Files.getLastModifiedTime(file)
            entry.setLastModifiedTime(mtime)
            entry.size = file.fileSize()
            entry.method = ZipEntry.DEFLATED

            // Files and symlinks are queued for parallel compression, and their streams are opened
            // only when a worker processes them. Directory entries go straight to out. Since the
            // queued entries are written later by writeTo, every directory entry comes before
            // every file entry in the output.
            if (!entry.isDirectory || entry.isUnixSymlink) {
                creator.addArchiveEntry(entry) {
                    if (entry.isUnixSymlink) {
                        // The link target is stored as the entry's content, with forward slashes
                        // and UTF-8 bytes, which is the form extractAnArchiveEntry reads back.
                        val targetBytes = file.readSymbolicLink().toString().replace('\\', '/')
                                .toByteArray(Charsets.UTF_8)
                        ByteArrayInputStream(targetBytes)
                    } else {
                        file.inputStream().buffered()
                    }
                }
            } else {
                out.putArchiveEntry(entry)
                out.closeArchiveEntry()
            }
        }
        // writeTo waits for all compression tasks to finish, then copies the fragments into out.
        indeterminate(progressTracker, "Zip: Combining files") { creator.writeTo(out) }
    } finally {
        // writeTo shuts the pool down itself; this stops its threads when something failed before then.
        executor.shutdownNow()
        // Closing out writes the zip central directory. The channel is closed only after that.
        out.close()
        channel.close()
    }
}

/**
 * ArchiveStreamFactory.detect needs a stream that supports mark and reset, which is why it gets
 * the buffered copy. The same buffered stream is then used for reading, so the bytes detect looked
 * at are read again.
 */
private fun Shell.openArchive(
    file: Path,
    dest: Path,
    name: String,
    stream: InputStream
): ArchiveInputStream<*> {
    try {
        val buffered = stream.buffered()
        val detectedType = ArchiveStreamFactory.detect(buffered)
        log("unzip {} {} (detected {} format)", file, dest, detectedType)
        return ArchiveStreamFactory().createArchiveInputStream(detectedType, buffered)
    } catch (e: ArchiveException) {
        // An unrecognized format becomes a UserError that lists the archive and compressor format
        // names the library has available.
        throw UserError(
            "Don't know how to unpack file $name\nSupported formats are: " +
                    (ArchiveStreamFactory.findAvailableArchiveInputStreamProviders().keys +
                            CompressorStreamFactory.findAvailableCompressorInputStreamProviders().keys)
        )
    }
}
