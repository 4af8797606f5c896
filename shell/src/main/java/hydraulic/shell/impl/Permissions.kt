/*
 * Reads and writes POSIX permission sets for paths. Where the file system has no POSIX support, it
 * falls back to a four-byte mode kept in a "posixmode" user-defined extended attribute, and keeps
 * the DOS read-only flag in step with owner write. getPosixMode fills a missing mode with
 * rwxr-xr-x for directories or rw-r--r-- for files, and drops owner write when the path is not
 * writable. chmodImpl builds one action per mode string up front, then applies it to a single path
 * or to each non-link entry of a walk.
 */
package hydraulic.shell.impl

import com.github.fge.filesystem.posix.ModeParser
import hydraulic.shell.Shell
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import kotlin.io.path.fileAttributesView
import kotlin.io.path.fileAttributesViewOrNull
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.isWritable
import kotlin.io.path.setPosixFilePermissions

private const val POSIXMODE_EXTENDED_ATTRIBUTE = "posixmode"

private val defaultDirectoryPermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwxr-xr-x")
private val defaultFilePermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-r--r--")

internal fun Path.getPosixModeOrNull(followSymLinks: Boolean): Set<PosixFilePermission>? {
    val linkOptions =
        if (followSymLinks) {
            emptyArray<LinkOption>()
        } else {
            arrayOf(LinkOption.NOFOLLOW_LINKS)
        }
    return try {
        Files.getPosixFilePermissions(this, *linkOptions)
    } catch (ex: UnsupportedOperationException) {
        // try to use "posixmode" extended attribute, if exists.
        val buf = ByteBuffer.allocate(Int.SIZE_BYTES)
        val size =
            runCatching {
                fileAttributesView<UserDefinedFileAttributeView>(*linkOptions)
                    .read(POSIXMODE_EXTENDED_ATTRIBUTE, buf)
            }.getOrNull()
        // A failed read, a missing attribute or a value of any other length gives null rather than
        // a guessed mode.
        if (size == null || size != Int.SIZE_BYTES) {
            null
        } else {
            // flip limits the buffer to the bytes just read, so asIntBuffer sees them as one
            // big-endian int, the same order putInt uses when writing.
            UNIXModes.convertOctalPermissions(buf.flip().asIntBuffer().get())
        }
    }
}

internal fun Path.getPosixMode(followSymLinks: Boolean): Set<PosixFilePermission> {
    val mode =
        getPosixModeOrNull(followSymLinks)

    return (
        mode
            ?: if (isDirectory()) {
                defaultDirectoryPermissions
            } else {
                defaultFilePermissions
            }
    ).let {
        // isWritable reflects this process's access, so a file it cannot write reports no owner
        // write even if the stored mode includes it.
        if (isWritable()) {
            it
        } else {
            val copy = HashSet(it) // copy for safety
            copy.remove(PosixFilePermission.OWNER_WRITE)
            return@let copy
        }
    }
}

internal fun Path.setPosixMode(mode: Set<PosixFilePermission>) {
    // check if the POSIX file attribute view is present
    val posixView = fileAttributesViewOrNull<PosixFileAttributeView>()
    if (posixView != null) {
        setPosixFilePermissions(mode)
    } else {
        val buf = ByteBuffer.allocate(Int.SIZE_BYTES)
        buf.putInt(UNIXModes.getMode(mode))
        buf.flip()

        // remove write protection on Windows, if necessary
        val windowsView = normalize().fileAttributesViewOrNull<DosFileAttributeView>()
        // Clearing read-only first lets the attribute write go through on a protected file.
        windowsView?.setReadOnly(false)

        normalize().fileAttributesViewOrNull<UserDefinedFileAttributeView>()?.write(
            POSIXMODE_EXTENDED_ATTRIBUTE,
            buf,
        )
        // Whether owner write is in the new mode decides if the DOS read-only flag ends up set.
        windowsView?.setReadOnly(!mode.contains(PosixFilePermission.OWNER_WRITE))
    }
}

internal fun Shell.chmodImpl(
    path: Path,
    fileMode: String,
    dirMode: String,
    recursive: Boolean,
) {
    // A blank mode gives a null action, so entries of that kind are left unchanged.
    val fileAction = chmodImplActionFromString(fileMode)
    val dirAction = chmodImplActionFromString(dirMode)
    if (recursive) {
        log("chmod -R {}:{} {}", fileMode, dirMode, path)
        // Symlinks are skipped, so the walk does not change permissions through a link.
        parallelWalk(path) { entry ->
            if (!entry.isSymbolicLink()) {
                if (entry.isDirectory()) {
                    dirAction?.invoke(entry)
                } else {
                    fileAction?.invoke(entry)
                }
            }
        }
    } else {
        log("chmod {} {}", if (path.isDirectory()) dirMode else fileMode, path)
        // A directory with a blank dirMode falls through to the file action, so fileMode is
        // applied to it.
        if (path.isDirectory() && dirAction != null) {
            dirAction.invoke(path)
        } else {
            fileAction?.invoke(path)
        }
    }
}

private fun chmodImplActionFromString(mode: String): ((Path) -> Unit)? {
    // Three digits, e.g. "755", and nine characters from rwx-, e.g. "rwxr-xr-x", each give a
    // complete set that replaces the current mode outright.
    val isOctal = mode.length == 3 && mode.all { it.isDigit() }
    val isSymbolic = mode.length == 9 && mode.all { it in "rwx-" }
    if (isOctal) {
        val adj = UNIXModes.convertOctalPermissions(mode)
        return { it.setPosixMode(adj) }
    } else if (isSymbolic) {
        val adj = PosixFilePermissions.fromString(mode)
        return { it.setPosixMode(adj) }
    } else if (mode.isBlank()) {
        return null
    } else {
        // Any other string is parsed by ModeParser, and its result modifies the path's current
        // mode, read without following links, so the outcome depends on the existing bits.
        val adj = ModeParser.buildPermissionsSet(mode)
        return { path ->
            val set = path.getPosixMode(false)
            path.setPosixMode(adj.modify(set))
        }
    }
}
