/*
 * Supplies the List<String> Type that LauncherOptOrStringListDelegate uses for preread reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LauncherOptOrStringListType: TypeHolder<List<String>, Type>()
