package hydraulic.shell.impl

import java.nio.file.Path

/** What is learned while extracting an archive, acted on once all entries are written. */
internal class ArchiveExtractionState {
    /** Link location to link target, created at the end so targets exist first. */
    val symlinks = HashMap<Path, Path>()

    /** True while every entry seen so far sits under [lastRoot]. */
    var singleRoot = true
    /**
     * First path element of the first non-blank entry. It stays null until one is seen.
     */
    var lastRoot: Path? = null

    /** Entries skipped because a remap rule excluded them. */
    var numExclusions = 0
}
