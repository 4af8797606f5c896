/*
 * Orders map entries by their keys alone, in natural String order, and ignores their values.
 */
package hydraulic.conveyor.config.views

import kotlin.comparisons.compareValues

class DebianControlFileKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(o1: Map.Entry<String, *>, o2: Map.Entry<String, *>): Int =
        compareValues(o1.key, o2.key)
}
