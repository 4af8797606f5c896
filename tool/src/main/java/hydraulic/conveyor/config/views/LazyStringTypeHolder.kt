/*
 * Type token for the string reads that OptionalConfigValueDelegate does on every access.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LazyStringTypeHolder : TypeHolder<String, Type>()
