/*
 * Exposes the String type as a reflected Type through its inherited type property.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class RequiredString4Type : TypeHolder<String,Type>()
