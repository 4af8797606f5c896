/*
 * Supplies the String Type that LauncherOptStringDelegate2 passes to read when preread is set.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LauncherOptStringDelegate2Type: TypeHolder<String, Type>()
