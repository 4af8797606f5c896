package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * A super-type token: subclass it, usually anonymously as `object : TypeHolder<List<String>, Type>() {}`, and [type] is the
 * full generic type given as the first type argument, which erasure would otherwise lose. The second type argument is unused.
 */
abstract class TypeHolder<T, R> {
    /**
     * Throws ClassCastException when the direct superclass isn't parameterised, e.g. for a
     * subclass of a subclass.
     */
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
