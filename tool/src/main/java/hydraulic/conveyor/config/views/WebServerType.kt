/*
 * Gives WebServerProvider a TypeHolder subtype whose type it passes to the config reader.
 */
package hydraulic.conveyor.config.views

import hydraulic.conveyor.config.models.SiteConfigModel
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class WebServerType : TypeHolder<SiteConfigModel.WebServer, Type>()
