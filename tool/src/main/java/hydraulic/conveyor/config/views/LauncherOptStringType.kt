package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the String type of an optional launcher string.
 */
class LauncherOptStringType : TypeHolder<String, Type>()
