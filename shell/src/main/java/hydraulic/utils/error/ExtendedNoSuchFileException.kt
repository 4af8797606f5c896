package hydraulic.utils.error

import hydraulic.kotlin.utils.text.bulletedList
import org.apache.commons.text.similarity.LevenshteinDistance
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * A [NoSuchFileException] that also says why the file was needed, and can describe what is in the nearest directory that does
 * exist, plus the entry there whose name is closest to the missing one (to catch typos).
 *
 * Directory contents may be private, so [message] (which ends up in logs) only includes them when the nearest existing parent
 * is inside one of [parentsInWhichContentsLoggingIsOK], which the app sets to its own directories before logging.
 */
class ExtendedNoSuchFileException(val path: Path, val requiredBecause: String?) : NoSuchFileException(path.toString(), null, requiredBecause) {
    /**
     * Empty by default, so message never lists directory contents until a caller adds allowed
     * roots.
     */
    var parentsInWhichContentsLoggingIsOK: Set<Path> = emptySet()

    /** The path, followed by the reason it was required if one was given. */
    val messagePlusJustification: String
        get() = if (requiredBecause != null) "$path – $requiredBecause" else path.toString()

    /**
     * Normalized so ".." segments don't yield parents that exist only by name, and so nameCount
     * lines up in mostSimilarFileName.
     */
    private val absolutePath: Path get() = path.toAbsolutePath().normalize()

    /** The closest ancestor of [path] that exists as a directory, if any. */
    private val nearestParent: Path? by lazy {
        // Starts at the parent, so [path] itself is never picked; isDirectory follows links.
        generateSequence(absolutePath.parent) { it.parent }.firstOrNull { it.isDirectory() }
    }

    /** Names the nearest existing parent relative to the working directory where that's shorter, e.g. "the current directory". */
    val descriptionOfRelativePath: String
        get() {
            // Null when no ancestor exists as a directory.
            val parent = nearestParent ?: return "the file system root"
            val cwd = Path.of("").toAbsolutePath()
            return when {
                parent == cwd -> "the current directory ($cwd)"
                // E.g. cwd /home/x and parent /home/x/conf give "conf".
                parent.startsWith(cwd) -> cwd.relativize(parent).toString()
                else -> parent.toString()
            }
        }

    private val entriesOfNearestParent: List<Path> by lazy {
        val parent = nearestParent ?: return@lazy emptyList()
        try {
            // Sorted so the listing and the tie-breaking in mostSimilarFileName are stable.
            Files.list(parent).use { s -> s.sorted().toList() }
        } catch (e: Exception) {
            // An unreadable directory lists as empty so describing the error never throws in its
            // place.
            emptyList()
        }
    }

    /** A bulleted listing of the nearest existing parent, directories marked with a trailing slash. */
    val contentsOfNearestParent: String
        get() {
            val entries = entriesOfNearestParent
            if (entries.isEmpty()) return "(empty)"
            // At most MAX_LISTED names; e.g. 60 entries give 50 lines plus "… and 10 more".
            val shown = entries.take(MAX_LISTED).map { if (it.isDirectory()) "${it.name}/" else it.name }
            val more = if (entries.size > MAX_LISTED) listOf("… and ${entries.size - MAX_LISTED} more") else emptyList()
            return (shown + more).bulletedList()
        }

    /** The entry in the nearest existing parent whose name is closest by edit distance to the missing name, if any is close. */
    val mostSimilarFileName: String?
        get() {
            val parent = nearestParent ?: return null
            // The first missing component of the path, i.e. the one that sits in the nearest parent.
            val missing = absolutePath.getName(parent.nameCount).toString()
            val distance = LevenshteinDistance.getDefaultInstance()
            return entriesOfNearestParent.map { it.name }
                .map { it to distance.apply(missing.lowercase(), it.lowercase()) }
                .filter { (_, d) -> d <= maxOf(2, missing.length / 3) }
                .minByOrNull { it.second }?.first
        }

    override val message: String
        get() {
            val parent = nearestParent
            // Allowed roots are normalized the same way as the parent, so relative entries in the
            // set still match.
            val loggable = parent != null && parentsInWhichContentsLoggingIsOK.any { parent.startsWith(it.toAbsolutePath().normalize()) }
            return if (loggable) "$messagePlusJustification\n\nContents of $descriptionOfRelativePath:\n$contentsOfNearestParent" else messagePlusJustification
        }

    private companion object {
        const val MAX_LISTED = 50
    }
}
