/*
 * Provides, through its type property, the type RequiredStringOne passes to ConfigReaders.read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class RequiredStringOneType : TypeHolder<String?, Type>()
