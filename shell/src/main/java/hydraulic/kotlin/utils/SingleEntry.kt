package hydraulic.kotlin.utils

import java.nio.file.Path

/** Property form of [getSingleEntry]. */
val Path.singleEntry: Path get() = getSingleEntry()
