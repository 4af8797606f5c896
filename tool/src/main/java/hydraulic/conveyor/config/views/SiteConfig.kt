package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.config.models.SiteConfigModel
import hydraulic.factory.config.InputDefinition
import java.net.URI

/**
 * Every delegated property is read and validated during construction, so a missing or malformed
 * key fails here rather than on first access.
 */
class SiteConfig(val obj: Config) : SiteConfigModel {
    /**
     * The property name baseURL is kebab-cased to form the config path; the lambda turns whatever
     * the reader returns into a URI ending in a slash, so that file names resolve inside its directory.
     */
    override val baseURL: URI by BaseUrlProvider(obj, BaseUrlType().type) { URI(it.toString().removeSuffix("/") + "/") }

    override val displayName: String by DisplayNameProvider(obj)

    override val languages: List<String> by LanguagesProvider(obj)

    override val webServer: SiteConfigModel.WebServer by WebServerProvider(obj)

    override val icons: List<String> by IconsProvider(obj)

    override val exportKeys: List<String> by ExportKeysProvider(obj)

    val inputs: List<InputDefinition> = InputDefinition.fromConfig("inputs", obj)

    /**
     * Renders the whole backing config rather than only the properties this view exposes.
     */
    override fun toString(): String = ConfigUtilities.renderToFlatProperties(obj)
}
