/*
 * Supplies the List<String> Type that LauncherOptOrStringListLookup passes to read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LauncherOptOrStringListLookupType : TypeHolder<List<String>, Type>()
