package hydraulic.factory.builds

import java.nio.file.Path

/**
 * Where a build runs: the directory its configuration came from, against which relative inputs resolve, and the
 * directory that holds the cached task outputs.
 */
interface Build {
    /**
     * AbstractLayoutTreeTask resolves relative input definitions against this directory.
     */
    val originDirectory: Path
    val cacheDirectory: Path
}
