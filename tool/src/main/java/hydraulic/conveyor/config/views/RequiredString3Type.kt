/*
 * Supplies the String type that RequiredString3Provider passes to ConfigReaders.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class RequiredString3Type : TypeHolder<String,Type>()
