/*
 * Supplies the String type that AppConfigOptionalString2 passes to ConfigReaders.read when
 * prereading.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class AppConfigOptionalString2Type : TypeHolder<String, Type>()
