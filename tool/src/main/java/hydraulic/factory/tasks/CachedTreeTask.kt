package hydraulic.factory.tasks

import hydraulic.factory.builds.Build
import java.nio.file.Path

/** A cached task whose result is the directory tree it built. */
abstract class CachedTreeTask(build: Build, schemaVersion: Int = 1) : CachedBuildTask<Path>(build, schemaVersion), SummarizablePathTask {
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry
}
