/*
 * Supplies the String Type used by LauncherOptStringDelegate2Lookup.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LauncherOptStringDelegate2LookupType: TypeHolder<String, Type>()
