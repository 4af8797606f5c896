package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

/**
 * The directory holding the JNI libraries extracted from the JARs in [jarsDir], in one subdirectory per machine
 * (named by `Machine.toString()`). It sits beside the JARs directory, not in it, so listing the JARs never sees it.
 */
fun nativeLibsDir(jarsDir: Path): Path = jarsDir.resolveSibling("native-libs")
