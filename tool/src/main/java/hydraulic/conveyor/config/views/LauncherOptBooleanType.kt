/*
 * Supplies the Boolean Type that LauncherOptBooleanDelegate uses for preread reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LauncherOptBooleanType: TypeHolder<Boolean, Type>()
