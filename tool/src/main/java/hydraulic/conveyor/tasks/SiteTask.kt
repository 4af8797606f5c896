/*
 * Assembles the download site tree for the app by hard-linking the outputs of whichever
 * per-platform packaging tasks exist, copying any custom site inputs, and rendering a download
 * page. The optional platform tasks are looked up per machine at construction, and every later
 * step checks them for null, so the links, the download map and the Mac launch script cover only
 * what was built. The cache key combines the web server, the page parameters, a hash of the
 * bundled template, the version, the icons and the export keys. After the links are made, build
 * copies inputs, writes the launch script and metadata.properties, picks a logo, and writes one
 * page or a set of Apache MultiViews pages.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.models.SiteConfigModel
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.AptRepositoryTask
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask
import hydraulic.conveyor.tasks.win.AppInstallerTask
import hydraulic.conveyor.tasks.win.appInstallerFileURL
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.grabbag.xxhash64
import java.util.Properties
import kotlin.io.path.bufferedWriter
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger

@SiteScope
class SiteTask(private val build: ConveyorBuild, val appConfig: AppConfig, conveyorBuild: ConveyorBuild) : CachedTreeTask(build, 4) {
    /**
     * Exists only when the config lists site inputs; when it is null, nothing is copied in and the
     * generator gets a null template.
     */
    private val siteInputs: SiteInputsTask? = if (appConfig.site.inputs.isNotEmpty()) SiteInputsTask() else null

    /**
     * Supplies the icon directory and resolved icon list that copyLogo chooses from.
     */
    private val siteIcons = FetchIconsTask(build, appConfig, "site")

    /**
     * Each optional task is fetched for one fixed machine and may be null; null tasks are skipped
     * when linking and when building the download map.
     */
    @OptionalDependency
    private var windowsZipTask: WindowsZipTask? = conveyorBuild.objectForMachine<WindowsZipTask>(Machine.WINDOWS_AMD64)

    @OptionalDependency
    private var linuxTarballTask: LinuxTarballTask? = conveyorBuild.objectForMachine<LinuxTarballTask>(Machine.LINUX_AMD64)

    @OptionalDependency
    private var aptTask: AptRepositoryTask? = conveyorBuild.objectForMachine<AptRepositoryTask>(Machine.LINUX_AMD64)

    @OptionalDependency
    private var appInstaller: AppInstallerTask? = conveyorBuild.objectForMachine<AppInstallerTask>(Machine.WINDOWS_AMD64)

    @OptionalDependency
    private var sparkleIntel: SparkleAppCastTask? = conveyorBuild.objectForMachine<SparkleAppCastTask>(Machine.MACOS_AMD64)

    @OptionalDependency
    private var sparkleArm: SparkleAppCastTask? = conveyorBuild.objectForMachine<SparkleAppCastTask>(Machine.MACOS_AARCH64)

    private val latestVersion = appConfig.version

    /**
     * Only Apache2 gets the configured languages; any other server gets English alone, so only
     * Apache needs the multi-page output.
     */
    private val isApache = appConfig.site.webServer == SiteConfigModel.WebServer.APACHE2

    /**
     * The download map starts empty, the logo null and the logo size 0; build fills these in later
     * through copy.
     */
    private val params = DownloadPageParams(
        appConfig.displayName,
        latestVersion,
        emptyMap(),
        null,
        0,
        if (isApache) appConfig.site.languages else listOf("en"),
        appConfig.site.baseURL,
        "${ConveyorApplication.metadata.displayName}: ${ConveyorApplication.metadata.version}"
    )

    /**
     * Built during construction, so the bundled download.html must be readable when the task is
     * created, and any edit to it changes the key and forces a rebuild.
     */
    override val cacheKey: String = """
        Web server: ${appConfig.site.webServer.name}
        Download page params: $params
        Built-in HTML template: ${getDownloadTemplateFingerprint()}
        Version: ${appConfig.version}
        Icons: ${appConfig.site.icons.joinToString()}
        Export keys: ${appConfig.site.exportKeys.joinToString()}
    """.trimIndent()

    /**
     * For example, aarch64 built with amd64 missing makes the task unavailable, while amd64 alone,
     * or both, is accepted.
     */
    override val unavailability: BuildTask.Unavailable? get() {
        return super.unavailability ?: if (sparkleArm != null && sparkleIntel == null) {
            BuildTask.Unavailable("You requested a build for Apple Silicon but not Intel Macs, which is currently unsupported " +
                    "(and a bad idea anyway).")
        } else {
            null
        }
    }

    /**
     * Reads the bundled template next to this class, hashes its bytes with xxhash64 and returns
     * hex; a missing resource throws at the !!.
     */
    private fun getDownloadTemplateFingerprint(): String {
        return this::class.java.getResourceAsStream("download.html")!!.use { it.readBytes() }
            .xxhash64()
            .toString(16)
    }

    override fun build(shell: Shell) {
        with(shell) {
            val dir = dir()
            // The links come before the language check, so the artifacts land in the site even
            // when no page is generated.
            for (task in listOfNotNull(sparkleIntel, sparkleArm, appInstaller, aptTask, windowsZipTask, linuxTarballTask))
                hardLink(task.result, dir)

            val site = appConfig.site
            // With no languages configured the site holds only the linked artifacts: no inputs,
            // script, metadata or page.
            if (site.languages.isEmpty())
                return

            // Copy various custom site inputs over.
            siteInputs?.result?.let { cp(it, ".") }

            // A custom download page template, if the site inputs provide one.
            val template = siteInputs?.result
                ?.takeIf { it.div("download.html").exists() }
            // template is non-null only when the site inputs contain their own download.html.
            val gen = DownloadPageGenerator(template)
            val baseURL = site.baseURL

            // LinkedHashMap keeps the keys in the order of the add calls below, and adding the
            // same key again overwrites it.
            val downloads = LinkedHashMap<String, DownloadPageParams.Download>()

            // Each download entry is the file name resolved against the site base URL.
            fun add(key: String, fileName: String) {
                downloads[key] = DownloadPageParams.Download(baseURL.resolve(fileName).toString())
            }

            appInstaller?.let { task ->
                add("appinstaller", appInstallerFileURL(appConfig).toString())
                add("msix", task.msix.fileName)
                add("exe", task.exeName)
                // The PowerShell helper is listed only for self-signed Windows builds, and then
                // its file name must be non-null.
                if (appConfig.windows?.isSelfSigned == true) {
                    add("winScript", task.powerShellFile!!)
                }
            }
            windowsZipTask?.let { task -> add("winzip", task.fileName) }
            aptTask?.let { task -> add("debian", task.debTask.result.fileName.toString()) }
            linuxTarballTask?.let { task -> add("tarball", task.fileName) }
            sparkleIntel?.let { task -> add("macAmd64", task.zipTask.result.fileName.toString()) }
            sparkleArm?.let { task -> add("macAarch64", task.zipTask.result.fileName.toString()) }

            // For self-signed Mac builds, the bundled launch script is copied out and three of its
            // assignment lines are rewritten.
            if (appConfig.mac?.isSelfSigned == true) {
                val scriptTemplate = path("launch.mac")
                copyResourceTo(SiteTask::class.java, "launch.mac.sh", scriptTemplate)
                val script = scriptTemplate.readLines().map {
                    when {
                        // An architecture that was not built gets an empty quoted URL instead of a
                        // link.
                        it.startsWith("mac_amd64_zip_url=") -> {
                            if (sparkleIntel != null) {
                                "mac_amd64_zip_url=\"${baseURL.resolve(sparkleIntel!!.zipTask.result.fileName.toString())}\""
                            } else {
                                "mac_amd64_zip_url=\"\""
                            }
                        }
                        it.startsWith("mac_aarch64_zip_url=") -> {
                            if (sparkleArm != null) {
                                "mac_aarch64_zip_url=\"${baseURL.resolve(sparkleArm!!.zipTask.result.fileName.toString())}\""
                            } else {
                                "mac_aarch64_zip_url=\"\""
                            }
                        }
                        it.startsWith("app_name=") -> {
                            "app_name=\"${appConfig.displayName}\""
                        }
                        else -> it
                    }
                }
                // Joined with a bare newline so the script keeps Unix line endings.
                scriptTemplate.writeText(script.joinToLines(separator = "\n"))
                add("macScript", scriptTemplate.fileName.toString())
            }

            createRepositoryMetadata()
            // The icon is resolved last because copyLogo fills in logo and logoSize on top of
            // the download list.
            generateDownloadPage(gen, copyLogo(params.copy(downloadURLs = downloads)))
        }
    }

    /**
     * Exports the configured keys of the app config into the site as metadata.properties.
     */
    private fun Shell.createRepositoryMetadata() {
        // Build a new config holding only the keys that should be exported.
        var toExport = ConfigFactory.empty()
        // Each export key is copied from the outer config; Typesafe Config throws if a key is
        // missing.
        for (key in appConfig.site.exportKeys) {
            toExport = toExport.withValue(key, appConfig.outerConfig.getValue(key))
        }

        // Convert the subset into string-valued properties.
        val propertiesEncoded = Properties()
        // entrySet yields only leaf values, so an OBJECT never appears here.
        for ((key, value) in toExport.entrySet()) {
            val valueEncoded = when (value.valueType()) {
                ConfigValueType.OBJECT -> unreachable()
                ConfigValueType.LIST -> TODO("Keys containing lists cannot currently be exported to metadata.properties")
                // A null value is stored as the literal text null; other scalars go through
                // getString, which turns numbers and booleans into strings.
                ConfigValueType.NULL -> "null"
                else -> toExport.getString(key)
            }
            propertiesEncoded[key] = valueEncoded
        }

        // Write to disk.
        path("metadata.properties").bufferedWriter().use { propertiesEncoded.store(it, null) }
    }

    private fun Shell.generateDownloadPage(
        gen: DownloadPageGenerator,
        params: DownloadPageParams
    ) {
        Logger.debug { "Generating download page with params: $params" }
        val pages = gen.generate(params)
        // A single page is written as plain download.html, whatever its language key.
        if (pages.size == 1) {
            dir().div("download.html").writeText(pages.entries.single().value)
            return
        }
        PrintUtils.printInfo("Generating a multi-lingual site that requires Apache2 MultiViews. \n" +
                "To render a regular site with just one language, set site.download-page.languages = [ en ]")
        // Several pages are only expected under Apache, since params asks for more than English
        // only then; otherwise this check throws.
        check(isApache)
        for ((option, page) in pages) {
            // A blank key maps to download.html and de maps to download.html.de, the naming
            // MultiViews negotiates on.
            val suffix = if (option.isNotBlank()) ".$option" else ""
            dir().div("download.html$suffix").writeText(page)
        }

        // English leads the priority list; with pages en, de and fr this gives LanguagePriority en
        // de fr plus one AddLanguage line per page.
        val nonDefaultKeys = pages.keys.filter { it != "en" }
        val contents = """
                    Options MultiViews
                    LanguagePriority en ${nonDefaultKeys.joinToString(" ")}
                    ForceLanguagePriority Fallback
                    DirectoryIndex download.html
                """.trimIndent() + "\n" +
                pages.keys.joinToLines { language -> "AddLanguage $language .$language" }
        dir().div(".htaccess").writeText(contents)
    }

    /**
     * Copies the logo that best approximates the target size.
     */
    private fun Shell.copyLogo(params: DownloadPageParams): DownloadPageParams {
        // The icon task's result directory, searched first for an SVG.
        val siteIconsDir = siteIcons.result
        Logger.trace { "Copying icons from $siteIconsDir" }

        // Try first to use an SVG icon.
        val svg = siteIconsDir.div("icon.svg")
        // An SVG is preferred and reported at a fixed size of 256.
        if (svg.exists()) {
            cp(svg, ".")
            return params.copy(logo = "icon.svg", logoSize = 256)
        }

        // No icons available, don't render one.
        val resolved = siteIcons.resolved
        // With no resolved icons the params come back unchanged, so the logo stays null and no
        // icon is shown.
        if (resolved.isEmpty())
            return params

        // Picks the icon nearest 256, and skips the copy when its path already is the target
        // icon.png, so a file is never copied onto itself.
        val icon = findNearestSize(resolved, 256)
        if (icon.path != dir().div("icon.png"))
            cp(icon.path, "icon.png")
        return params.copy(logo = "icon.png", logoSize = icon.size)
    }

    inner class SiteInputsTask : AbstractLayoutTreeTask(build, 1) {
        override fun calculateImports() {
            // Lets a site with inputs that import nothing build without failing.
            zeroImportsAreAnError = false
            importFromInputDefinitions(appConfig.site.inputs)
        }
    }
}
