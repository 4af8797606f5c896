package hydraulic.kotlin.utils

import kotlin.properties.ReadOnlyProperty

/**
 * A property delegate that reads an Int from the system property named after the declaring class and the property, e.g.
 * `hydraulic.shell.Shell.fileSummaryLength`, or gives [default] if it isn't set or isn't a number.
 */
fun intSystemProperty(default: Int): ReadOnlyProperty<Any?, Int> = ReadOnlyProperty { thisRef, property ->
    val owner = thisRef?.javaClass?.name?.substringBefore('$')
    val key = if (owner != null) "$owner.${property.name}" else property.name
    System.getProperty(key)?.trim()?.toIntOrNull() ?: default
}
