/*
 * A TypeHolder subclass for String, used by the per-access optional string reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class OptLazyStringType : TypeHolder<String, Type>()
