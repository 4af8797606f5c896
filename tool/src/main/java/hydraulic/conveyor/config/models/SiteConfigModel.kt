package hydraulic.conveyor.config.models

import dev.hydraulic.types.machines.CPUArchitecture
import java.net.URI

interface SiteConfigModel {
    val baseURL: URI

    /**
     * Returns an absolute URL to the named file, on the same server prefix as the base URL.
     */
    fun packagesDirectoryURL(fileName: String): URI = baseURL.resolve(fileName)

    /* Get the URL to the appcast rss file for the given CPU architecture */
    fun appcastURL(cpu: CPUArchitecture): URI {
        // The file name depends only on the CPU identifier, so each architecture gets its own
        // appcast feed in the same directory.
        val path = "appcast-${cpu.identifier}.rss"
        // baseURL ends with a slash, so relative resolution keeps its last path segment.
        return packagesDirectoryURL(path)
    }

    @Suppress("unused")
    val displayName: String

    /**
     * Which kind of web server the site is set up for.
     */
    @Suppress("unused")
    val webServer: WebServer

    enum class WebServer {
        NONE,
        APACHE2,
    }

    val languages: List<String>

    @Suppress("unused")
    val exportKeys: List<String>
    val icons: List<String>
}
