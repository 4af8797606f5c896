package hydraulic.factory.tasks

import hydraulic.factory.builds.Summarizable
import java.nio.file.Path

/** A task whose result is a file or directory. */
interface SummarizablePathTask : Summarizable, BuildTaskWithResult<Path>
