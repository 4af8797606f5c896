package hydraulic.shell.impl

import java.nio.file.FileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.relativeToOrNull

internal fun Path.switchFileSystem(targetFS: FileSystem): Path {
    // Starts from the target's root (or an empty path if relative) so that components are rebuilt
    // with the target's separator.
    var p = targetFS.getPath(if (isAbsolute) targetFS.separator else "")
    for (part in this) {
        // Blank components are skipped so they never become empty path segments.
        if (part.toString().isNotBlank()) {
            p = p.resolve(part.fileName.toString())
        }
    }
    return p
}

/**
 * Follows symlinks starting at [entry] and returns the final target together with
 * whether that target lies outside [root].
 */
internal fun doesSymlinkPointOutsideRoot(
    entry: Path,
    root: Path,
): Pair<Path, Boolean> {
    var p = entry
    val visited = HashSet<Path>()
    while (Files.isSymbolicLink(p) && visited.add(p)) {
        val parent = p.parent
        // Link targets are resolved against the link's parent, so relative targets work; a symlink
        // cycle ends this loop when it comes back to a link already visited.
        p = parent.resolve(Files.readSymbolicLink(p)).normalize()
    }
    val relative = p.relativeToOrNull(root)
    val outside =
        relative == null || relative.first().toString() == ".."
    return p to outside
}
