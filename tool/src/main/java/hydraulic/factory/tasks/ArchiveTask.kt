package hydraulic.factory.tasks

import hydraulic.factory.builds.Build
import hydraulic.shell.Shell
import hydraulic.shell.impl.zip
import java.nio.file.Path

/**
 * Packs what [input] gives ([Gettable.pathToGet]) into an archive called [fileName], a .zip or a tarball chosen by
 * the extension. The contents of the input directory become the top level of the archive.
 */
abstract class ArchiveTask<T : CachedBuildTask<*>>(build: Build, private val input: T, val fileName: String) : CachedBuildTask<Path>(build, 1) {
    override val cacheKey: String get() = "Archive ${input.displayName} as $fileName"

    override fun build(shell: Shell) {
        val archive = shell.dir.resolve(fileName)
        if (fileName.endsWith(".zip")) shell.zip(input.pathToGet, archive) else shell.tar(input.pathToGet, archive)
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)
}
