/*
 * Type token that RequiredUriDelegateProvider passes to ConfigReaders to read a URI.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type
import java.net.URI

class UriTypeHolder : TypeHolder<URI, Type>()
