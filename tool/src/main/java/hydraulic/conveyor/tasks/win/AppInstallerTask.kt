/*
 * Builds the App Installer output for a Windows MSIX package. build() hard-links the MSIX task's
 * result into the task directory, writes the rendered .appinstaller XML and, when the config is
 * self-signed and a signing key exists, also writes the certificate and a PowerShell install
 * script. The XML and the script are both rendered from AppConfig, WindowsConfig and the MSIX
 * task, and cacheKey renders them again, so any change in their output changes the key. The
 * PowerShell template is loaded once at construction, and only for self-signed configs.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.app.powerShellQuoteAndEscape
import hydraulic.conveyor.app.xmlEscapeForAttribute
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.shell.Shell

import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

/** Creates the .appinstaller file for the MSIX package, plus the certificate and install script when self signed. */
@WindowsScope
class AppInstallerTask(build: ConveyorBuild,
                       private val appConfig: AppConfig,
                       private val windowsConfig: WindowsConfig,
                       private val keys: WindowsKeys,
                       val msix: WindowsMSIXTask) : CachedTreeTask(build, 3) {
    override val cacheKey: String
        get() {
            val uri = appInstallerFileURL(appConfig)
            val certFingerprint = keys.signingKey?.certificatesFingerprint ?: "<none>"

            return """
            URL: $uri
            Certificate: $certFingerprint
            
            ## AppInstaller XML
            
            %s
            
            ## PowerShell script
            
            %s
        """.trimIndent().format(renderAppInstallerXML(), renderPowerShellScript() ?: "<not self signed>")
        }

    /**
     * Renames the update-check executable to exeName, so an fsname of "myapp" gives "myapp.exe".
     */
    override fun build(shell: Shell) {
        shell.hardLink(msix.result, ".")

        val xml = renderAppInstallerXML()
        Logger.debug { "renderAppInstallerXML(): $xml" }
        with(shell) { (dir() / appInstallerFileName(appConfig)).writeText(xml) }
        maybeWriteSelfSigningFiles(shell)
        shell.mv(WindowsMSIXTask.UPDATE_CHECK_EXE_NAME, exeName)
    }

    /**
     * Set only for self-signed configs, as "<fsname>.crt".
     */
    private val selfSignedCertificateFile: String? = if (windowsConfig.isSelfSigned) "${appConfig.fsname}.crt" else null
    private val signingKey: X509SigningKey?
        get() = keys.signingKey

    private fun maybeWriteSelfSigningFiles(shell: Shell) {
        val signingKey = signingKey
        // Both files are written only when the config is self-signed and a key is present;
        // otherwise nothing extra is written.
        if (windowsConfig.isSelfSigned && signingKey != null) {
            // Both names are non-null here because they come from the same isSelfSigned flag
            // checked above.
            checkNotNull(selfSignedCertificateFile)
            checkNotNull(powerShellFile)
            Logger.debug { "Written self signed certificate to $selfSignedCertificateFile" }
            // single() throws unless the key holds exactly one certificate.
            val certBytes = signingKey.certificates.single().encoded
            shell.write(selfSignedCertificateFile, certBytes)
            shell.write(powerShellFile, renderPowerShellScript()!!)
        }
    }

    val exeName = "${appConfig.fsname}.exe"

    private fun renderAppInstallerXML(): String {
        // Update settings are only emitted when updates are configured.
        val updateSettings = windowsConfig.updates?.let { updates ->
            val frequency = updates.launchCheckFrequency
            // When launchCheckFrequency is null, the OnLaunch element is left out, but
            // UpdateSettings and its other children are still written.
            val blockStart = updates.blockStart
            val showPrompt = updates.prompt
            """
                <UpdateSettings>
                    ${if(frequency != null) """<OnLaunch HoursBetweenUpdateChecks="$frequency" ShowPrompt="$showPrompt" UpdateBlocksActivation="$blockStart"/>""" else ""}
                    <AutomaticBackgroundTask />
                    <ForceUpdateFromAnyVersion>true</ForceUpdateFromAnyVersion>                    
                </UpdateSettings>
            """.trimIndent()
        } ?: ""

        // The package URI is built from the site's packages directory and the MSIX file name.
        val uri = appConfig.site.packagesDirectoryURL(msix.fileName)
        val mainPackage = """
            <MainPackage
                    Name="${windowsConfig.manifests.msix.identityName}"
                    Publisher="${msix.publisher.xmlEscapeForAttribute()}"
                    Version="${windowsConfig.manifests.msix.versionQuad}"
                    ProcessorArchitecture="${getMicrosoftName(msix.cpu)}"
                    Uri="$uri" />
            """.trimIndent() + "\n"

        // Both inserted blocks are indented four spaces so that they nest inside AppInstaller.
        val rendered =
            """
            <?xml version="1.0" encoding="utf-8"?>
            <AppInstaller xmlns="http://schemas.microsoft.com/appx/appinstaller/2018" Version="${windowsConfig.manifests.msix.versionQuad}" Uri="${appInstallerFileURL(appConfig)}">
            %s

            %s
            </AppInstaller>
        """.trimIndent()
                .format(
                        mainPackage.prependIndent("    "),
                        updateSettings.prependIndent("    "),
                )

        // Pad the file out to 4098 bytes.
        val trailingSpace = " " .repeat(4098 - rendered.toByteArray().size)
        // The padding is measured in encoded bytes, not characters. If the rendered XML is longer
        // than 4098 bytes, repeat gets a negative count and throws.
        return "$rendered$trailingSpace"
    }

    val powerShellFile = if (windowsConfig.isSelfSigned) "install.ps1" else null
    /**
     * This must stay below powerShellFile, because a reordered initializer would read it while it
     * is still null and leave the template null.
     */
    private val powerShellTemplate =
            if (powerShellFile != null)
                /**
                 * Loaded as a classpath resource next to this class; the !! throws if install.ps1
                 * is missing.
                 */
                AppInstallerTask::class.java.getResourceAsStream(powerShellFile)!!.use { it.bufferedReader().readText() }
            else
                null

    private fun renderPowerShellScript(): String? {
        if (powerShellTemplate == null) return null

        val lines = powerShellTemplate.splitToLineList().toMutableList()

        //
        // Render out the constants. Strip out the old ones from the template first.
        //

        val constants = "# BEGIN VARS"
        val endConstants = "# END VARS"
        val constStart = lines.indexOf(constants)
        val constEnd = lines.indexOf(endConstants)

        val renderedConstants = mapOf(
                "CertName" to msix.publisher.powerShellQuoteAndEscape(),
                "FSName" to appConfig.fsname,
                "PackageName" to windowsConfig.manifests.msix.identityName,
                "Site" to appConfig.site.baseURL.toString().trimEnd('/')
        )

        // Removes the BEGIN and END marker lines and everything between them. For example, markers
        // at indexes 3 and 6 cause four removals at index 3, and the constants are then inserted
        // as one block at index 3.
        for (i in constStart..constEnd) lines.removeAt(constStart)
        // Each entry becomes a PowerShell assignment, for example $FSName = "myapp". Site has its
        // trailing slash trimmed first.
        val formattedRenderedConstants = renderedConstants.entries.joinToLines { "${'$'}${it.key} = \"${it.value}\"" }
        lines.add(constStart, formattedRenderedConstants)

        //
        // Render out the launch command, or leave it out if there isn't exactly one entry point.
        //

        val launch = "# BEGIN LAUNCH"
        val endLaunch = "# END LAUNCH"
        val launchStart = lines.indexOf(launch)
        val launchEnd = lines.indexOf(endLaunch)

        // The launch block is removed the same way. A Start-Process line takes its place only when
        // there is exactly one start menu entry point, with slashes turned into backslashes, so
        // "bin/app.exe" becomes "bin\app.exe".
        for (i in launchStart..launchEnd) lines.removeAt(launchStart)

        // Only launch when there's a single start menu entry point.
        msix.exes.startMenuEntryPoints.singleOrNull()?.let { exe ->
            // PowerShell paths use backslashes.
            lines.add(launchStart, "Start-Process ((Get-AppxPackage \$PackageName)[0].InstallLocation + \"\\${exe.replace('/', '\\')}\")")
        }

        // Strip extra newlines at either end.
        return lines.joinToLines(separator = "\r\n").trim()
    }
}
