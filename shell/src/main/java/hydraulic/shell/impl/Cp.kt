/*
 * Copies a file, a directory tree or a symlink for a Shell, choosing what to do from whether the
 * source and destination are directories and whether the destination name looks like an archive.
 * cpImpl dispatches to one of these paths. Single files go through possiblyTrackedCopyTo.
 * Archive-named destinations go to zip or tar. Directory trees go to cpDirToDir, which walks the
 * source and copies entries in parallel. It collects symlinks into a shared concurrent map and
 * passes them to createSymlinkFarm only after every regular file and directory exists, so links
 * are made once their targets are present.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.ProgressReport
import hydraulic.progress.inputStreamWithProgress
import hydraulic.progress.parallelForEachWithProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.concurrency.Threading
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getPosixFilePermissions
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

internal fun Shell.cpImpl(
    source: Path,
    destination: Path,
    prepareMessage: String,
    copyingMessage: String,
    remapSpec: RemapSpec?,
    forceDestDirectory: Boolean
) {
    val notDir = !source.isDirectory()
    val srcIsSymLink = source.isSymbolicLink()
    // forceDestDirectory makes a destination that does not yet exist count as a directory.
    val destIsDir = destination.isDirectory() || forceDestDirectory
    val destNotDir = !destIsDir
    // Only a non-directory destination can be an archive, for example "out.jar" always matches
    // through the explicitly added ".jar".
    val toArchive =
        destNotDir && (Shell.supportedArchiveExtensions + ".jar").any { destination.fileName.toString().endsWith(it) }

    // Make sure the destination directory (or the parent of the destination file) exists before copying a file.
    if (Files.notExists(destination) && notDir) {
        // When forced, the destination is the directory the file goes into; otherwise it names the
        // file itself, so only its parent is created.
        if (forceDestDirectory) {
            Files.createDirectories(destination)
        } else {
            if (!Files.exists(destination.parent)) {
                Files.createDirectories(destination.parent)
            }
        }
    }

    // The file branches come first, so the archive and symlink branches are reached only when the
    // source is a directory or a symlink to one, since isDirectory follows links.
    if (notDir && destIsDir) {
        // Keeps the source name, for example source /a/b.txt and destination /out give /out/b.txt.
        val target = destination / source.fileName.toString()
        log("cp {} {}", source, target)
        source.possiblyTrackedCopyTo(target, progressTracker, copyingMessage)
    } else if (notDir && destNotDir) {
        log("cp {} {}", source, destination)
        source.possiblyTrackedCopyTo(destination, progressTracker, copyingMessage)
    } else if (toArchive) {
        val name = destination.fileName.toString()
        log("cp {} {}", source, name)
        if (name.endsWith(".zip") || name.endsWith(".jar")) {
            zip(source, destination)
        } else {
            tar(source, destination)
        }
    } else if (srcIsSymLink) {
        // The stored link text is reused as it is, so a relative link stays relative at the new
        // location.
        val linkTarget = source.readSymbolicLink()
        destination.deleteIfExists()
        destination.createSymbolicLinkPointingTo(linkTarget)
        log("cp {} {} -> {}", source, destination, linkTarget)
    } else {
        // A directory source cannot replace an existing plain file; the require fails with an
        // IllegalArgumentException carrying this message.
        if (destination.exists() && !destIsDir) {
            require(!destination.exists() || destination.isDirectory()) {
                "Refusing to copy a directory ($source) onto a pre-existing file ($destination)"
            }
            val exists = destination.exists()
            val notExists = destination.notExists()
            unreachable("src = $source dest = $destination [$exists/$notExists/${destination.isDirectory()}]")
        }
        // The prepare message is reported once, before the tree is walked and copied.
        progressTracker.accept(ProgressReport(prepareMessage))
        destination.createDirectories()
        log("cp {} {}", source, destination)
        cpDirToDir(source, copyingMessage, destination, remapSpec)
    }
}

/**
 * On the same file system a plain overwriting copy is used; across file systems the bytes are
 * streamed so progress can be reported, with copyingMessage formatted for a count of 1.
 */
private fun Path.possiblyTrackedCopyTo(dest: Path, progress: Progress.Consumer, copyingMessage: String) {
    if (this.fileSystem == dest.fileSystem) {
        this.copyTo(dest, overwrite = true)
    } else {
        // TRUNCATE_EXISTING stops a longer old file from leaving trailing bytes after the new
        // content.
        dest.outputStream(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
            .buffered().use { outputStream ->
                this.inputStreamWithProgress(progress, copyingMessage.format(1)).use { inputStream ->
                    inputStream.fasterTransferTo(outputStream)
                }
            }
    }
}

private fun Shell.cpDirToDir(
    source: Path,
    copyingMessage: String,
    destination: Path,
    remapSpec: RemapSpec?,
) {
    // The walk is fully listed first so the total entry count is known for the progress message.
    val files = walkImpl(source).toList()
    // Concurrent because entries are handled in parallel; links are only recorded here and created
    // after all copying ends.
    val symlinks = ConcurrentHashMap<Path, Path>()
    // Captured on the calling thread and re-entered on each worker so parallel log lines stay in
    // the caller's scope.
    val currentLoggingScopeName = Threading.currentLoggingScopeName
    files.parallelForEachWithProgress(progressTracker, copyingMessage.format(files.size)) { entry ->
        Threading.runWithLoggingScope(currentLoggingScopeName) {
            // The relative path is moved onto the destination's file system, which matters when
            // the two differ, such as copying out of a zip file system.
            val relative = entry.relativeTo(source).switchFileSystem(destination.fileSystem)
            val entryDestination: Path?
            if (remapSpec != null) {
                // The remap sees forward slashes on every platform, for example "bin\tool" becomes
                // "bin/tool"; a null result excludes the entry.
                val remapped = remapSpec.map(relative.toString().replace(destination.fileSystem.separator, "/"))
                entryDestination = if (remapped == null) {
                    logVerbose("cp: skipped due to remap exclusion: {}", relative)
                    null
                } else {
                    destination / remapped.toString()
                }
            } else {
                entryDestination = destination / relative
            }
            entryDestination ?: return@runWithLoggingScope
            if (entry.isSymbolicLink()) {
                val (targetPath, isExternalTo) = doesSymlinkPointOutsideRoot(entry, source)
                // FOLLOW_ARGUMENTS and NEVER_FOLLOW keep links as links, ALWAYS_FOLLOW copies what
                // they point to, and FOLLOW_EXTERNAL copies only targets outside the source root.
                val useSymlink =
                    when (symLinkFollowing) {
                        Shell.SymlinkFollowing.FOLLOW_ARGUMENTS -> true
                        Shell.SymlinkFollowing.ALWAYS_FOLLOW -> false
                        Shell.SymlinkFollowing.FOLLOW_EXTERNAL -> !isExternalTo
                        Shell.SymlinkFollowing.NEVER_FOLLOW -> true
                    }
                if (useSymlink) {
                    // Removing any existing entry lets the later link creation succeed instead of
                    // failing on an existing path.
                    entryDestination.deleteIfExists()
                    val symlinkTarget = entry.readSymbolicLink()
                    symlinks[entryDestination] = symlinkTarget
                } else {
                    logVerbose("Copying symlink target: {} -> {} -> {}", entry, targetPath, entryDestination)
                    // A followed link to a directory only creates an empty directory here; no
                    // contents are copied in this branch.
                    if (targetPath.isDirectory()) {
                        entryDestination.createDirectories()
                    } else {
                        entryDestination.parent.createDirectories()
                        Files.copy(targetPath, entryDestination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                    }
                }
            } else if (entry.isDirectory()) {
                entryDestination.createDirectories()
            } else {
                // One unreadable file aborts the whole parallel copy with an IOException.
                if (!entry.isReadable()) {
                    throw IOException("Could not read $entry during copy.")
                }
                logVerbose("cp {} {}", entry, entryDestination)
                entryDestination.parent.createDirectories()
                Files.copy(entry, entryDestination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                // Permissions are copied best effort; any failure, for example on a file system
                // without POSIX attributes, is swallowed.
                runCatching {
                    val posixFilePermissions = entry.getPosixFilePermissions()
                    val mode = UNIXModes.getMode(posixFilePermissions)
                    val octalPermissions = UNIXModes.convertOctalPermissions(mode)
                    entryDestination.setPosixMode(octalPermissions)
                }
            }
        }
    }
    try {
        // Runs only after the parallel loop has finished, so link targets that are regular files
        // or directories already exist.
        createSymlinkFarm(symlinks)
    } catch (e: FileSystemException) {
        // Only the missing-privilege case becomes a user-facing error; any other file system
        // failure while linking is rethrown as it is.
        if (e.reason?.startsWith("A required privilege is not held by the client") == true) {
            throw UserError(
                "Could not create a symlink in $destination - check that:" +
                        "\n• The target filing system supports symlinks (watch out for cross VM mounts)" +
                        "\n• Windows developer mode is enabled, or you have the \"Create Symbolic Links\" user privilege.",
                e
            )
        }
        throw e
    }
}

/**
 * Creates the given symlinks (location -> target), repeatedly making only those whose target already exists,
 * until no more progress is made. Any that are left dangling are then created anyway.
 */
internal fun Shell.createSymlinkFarm(symlinks: Map<Path, Path>) {
    // A private copy leaves the caller's map untouched and lets entries be removed as links are
    // made.
    val symlinks = HashMap(symlinks)
    while (symlinks.isNotEmpty()) {
        val lastSize = symlinks.size
        // Iterating a snapshot allows removal from the map inside the loop.
        symlinks.entries.toHashSet().forEach { (entryDestination, symlinkTarget) ->
            // Create all the destination folders - in case this is a leaf.
            entryDestination.parent.createDirectories()
            // The target is resolved against the link's parent, as the file system would resolve a
            // relative link; a link pointing at another pending link waits for a later pass.
            val symlinkTargetPath = entryDestination.parent / symlinkTarget
            if (!symlinkTargetPath.notExists()) {
                logVerbose("ln -s {} {}", symlinkTarget, entryDestination)
                entryDestination.createSymbolicLinkPointingTo(symlinkTarget)
                symlinks.remove(entryDestination)
            }
        }
        // A pass that creates nothing means the remaining targets will never appear, so those
        // links are created dangling and the loop ends.
        if (lastSize == symlinks.size) {
            if (symlinks.isNotEmpty()) {
                Logger.debug {
                    "Extracted an archive with dangling symlinks, this may be unsafe on Windows:" +
                            System.lineSeparator() +
                            symlinks.entries.bulletedList { (entryDestination, symlinkTarget) -> "$entryDestination -> $symlinkTarget" }
                }
                for ((entryDestination, symlinkTarget) in symlinks) {
                    entryDestination.createSymbolicLinkPointingTo(symlinkTarget)
                }
            }
            break
        }
    }
}
