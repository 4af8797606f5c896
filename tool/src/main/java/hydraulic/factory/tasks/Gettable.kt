package hydraulic.factory.tasks

import java.nio.file.Path

/** Something with a file or directory that a user can get, e.g. as the output of a build. */
interface Gettable {
    val pathToGet: Path
}
