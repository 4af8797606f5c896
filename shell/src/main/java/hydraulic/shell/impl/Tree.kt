/*
 * Draws a directory tree as text. line writes one entry with an optional colour and annotation,
 * and children recurses in name order with a growing indent, all into one StringBuilder. walkImpl
 * follows symlinks only when the shell's setting is always follow.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.stream.Stream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readSymbolicLink

/**
 * ANSI escape sequences for reset, bold blue, green and cyan.
 */
private const val RESET = "\u001b[0m"
private const val DIRECTORY = "\u001b[1;34m"
private const val EXECUTABLE = "\u001b[32m"
private const val SYMLINK = "\u001b[36m"

/**
 * Lists [root] recursively, one entry per line, children sorted by name so the output is stable. Directories end in
 * a slash, symlinks show their target and are not descended into.
 */
internal fun Shell.treeImpl(root: Path, annotator: Shell.TreeAnnotator?, ansiColors: Boolean): String {
    val top = dir().resolve(root)
    val sb = StringBuilder()

    fun line(path: Path, label: String, prefix: String) {
        val isLink = path.isSymbolicLink()
        // Links are tested first and directories without following links, so a link to a directory
        // is drawn as a link.
        val isDir = !isLink && path.isDirectory(LinkOption.NOFOLLOW_LINKS)
        val text = when {
            isLink -> "$label -> ${path.readSymbolicLink()}"
            isDir -> "$label/"
            else -> label
        }
        val color = when {
            // Link beats directory beats executable; other files stay uncoloured.
            !ansiColors -> null
            isLink -> SYMLINK
            isDir -> DIRECTORY
            Files.isExecutable(path) -> EXECUTABLE
            else -> null
        }
        sb.append(prefix).append(if (color != null) "$color$text$RESET" else text)
        annotator?.annotate(path)?.let { sb.append(" [").append(it).append(']') }
        sb.append('\n')
    }

    fun children(path: Path, indent: String) {
        val entries = path.listDirectoryEntries().sortedBy { it.name }
        entries.forEachIndexed { i, entry ->
            val last = i == entries.lastIndex
            // The last child gets a corner and its subtree a blank column; others get a tee and a
            // bar, e.g. c, last under the second of three entries, starts "│   └── ".
            line(entry, entry.name, indent + if (last) "└── " else "├── ")
            if (!entry.isSymbolicLink() && entry.isDirectory(LinkOption.NOFOLLOW_LINKS))
                children(entry, indent + if (last) "    " else "│   ")
        }
    }

    // A path without a file name, such as a file system root, is printed whole.
    line(top, top.fileName?.toString() ?: top.toString(), "")
    if (!top.isSymbolicLink() && top.isDirectory())
        children(top, "")
    return sb.toString()
}

/** Every path under [root], parents before their contents, root included. */
internal fun Shell.walkImpl(root: Path): Stream<Path> =
    Files.walk(root, *(if (symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW) arrayOf(FileVisitOption.FOLLOW_LINKS) else emptyArray()))
