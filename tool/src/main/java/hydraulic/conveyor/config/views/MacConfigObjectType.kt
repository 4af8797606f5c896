/*
 * Captures ConfigObject in a TypeHolder so its type property yields that Type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class MacConfigObjectType: TypeHolder<ConfigObject, Type>()
