/*
 * A TypeHolder subclass fixed to ConfigValue, giving reflective readers a Type to read against.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class ConvertConfigValueType : TypeHolder<ConfigValue, Type>()
