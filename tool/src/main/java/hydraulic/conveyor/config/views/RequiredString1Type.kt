/*
 * Supplies the String type that RequiredString1Provider passes to ConfigReaders.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class RequiredString1Type : TypeHolder<String,Type>()
