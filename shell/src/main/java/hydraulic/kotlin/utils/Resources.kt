package hydraulic.kotlin.utils

import java.nio.file.Path

/** Plain form of [Class.copyResourceTo]. */
fun copyResourceTo(clazz: Class<*>, resource: String, dest: Path) = clazz.copyResourceTo(resource, dest)
