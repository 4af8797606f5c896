/*
 * Holds the values a download page is built from and derives platform flags from which keys exist
 * in downloadURLs. The flags only test for keys, never the URLs themselves.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorApplication

import java.net.URI

data class DownloadPageParams(
    val displayName: String,
    val latestVersion: String,
    val downloadURLs: Map<String, Download>,
    val logo: String?,
    val logoSize: Int,
    val languageCodes: List<String>,
    val baseURL: URI,
    val generatorName: String = ConveyorApplication.metadata.displayName
) {
    /**
     * Either Mac architecture key is enough, so a map with only macAarch64 still sets hasMac.
     */
    val hasMac = downloadURLs.containsKey("macAmd64") || downloadURLs.containsKey("macAarch64")
    val hasMSIX = downloadURLs.containsKey("appinstaller")
    val hasWinZip = downloadURLs.containsKey("winzip")
    val hasWindowsOnlyZip = hasWinZip && !hasMSIX
    val hasWindows = hasMSIX || hasWinZip
    val hasDebian = downloadURLs.containsKey("debian")

    private fun getLinuxPackageFileName(): String = downloadURLs["debian"]!!.url.substringAfterLast('/')

    /**
     * Recomputed on each read. For a debian url of pkg/app.deb, wget fetches it resolved against
     * baseURL and apt installs ./app.deb.
     */
    val debianCliInstructions: List<String>
        get() = if (downloadURLs.containsKey("debian")) {
            listOf(
                "wget ${baseURL.resolve(downloadURLs["debian"]!!.url)}",
                "sudo apt install ./" + getLinuxPackageFileName()
            )
        } else listOf()

    data class Download(
        val url: String
    )
}
