package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXManifest
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.conveyor.win.validateMSIXManifest
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import javax.security.auth.x500.X500Principal
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.tinylog.kotlin.Logger

@WindowsScope
class WindowsMSIXTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsApp: WindowsAppTask,
    private val windowsIcon: WindowsIconTask,
    val cpu: CPUArchitecture,
    private val keys: WindowsKeys
) : CachedTreeTask(build, 2) {
    override val unavailability: BuildTask.Unavailable?
        get() = if (!windowsConfig.sign) {
            BuildTask.DisabledByConfiguration("app.windows.sign")
        } else if (!keys.hasKeyQuickCheck) {
            BuildTask.Unavailable("Key/certificate file not found.")
        } else {
            null
        }

    private val x500Principal: X500Principal
        get() {
            val key = keys.signingKey!!
            return key.certificates.first().subjectX500Principal
        }

    val publisher: String
        get() = MSIXManifest.formatX500Name(x500Principal)

    val exes: ExeSet by lazy { ExeSet() }

    private val manifest: String
        get() {
            val text =
                windowsConfig.manifests.msix.render(x500Principal, exes.startMenuEntryPoints, exes.nonStartMenuEntryPoints)
            if (windowsConfig.manifests.validate) {
                validateMSIXManifest(text)
            }
            return text
        }

    private val mimeMap: Config
        get() = windowsConfig.manifests.msix.mimeTypes

    override val cacheKey: String
        get() {
            var cert = keys.signingKey?.certificatesFingerprint
            if (cert == null) cert = "(none)"
            // The manifest and MIME types are substituted after the indent is trimmed.
            return """
            Package for CPU architecture $cpu
            
            ## Signing
            
            With certificate: $cert
            Timestamping with: ${windowsConfig.timestampingServer}
             
            ## Manifest
            
            %s
            
            ## MIME types
            
            %s
        """.trimIndent().format(manifest, ConfigUtilities.renderToFlatProperties(mimeMap))
        }

    /**
     * The filename of the generated MSIX file, including the .msix extension.
     */
    val fileName: String
        get() =
            if (appConfig.revision > 0) "${appConfig.fsname}-${appConfig.version}-${appConfig.revision}.${getMicrosoftName(cpu)}.msix"
            else "${appConfig.fsname}-${appConfig.version}.${getMicrosoftName(cpu)}.msix"

    override fun build(shell: Shell) {
        // Generate the stub update check exe.
        val msixStub = shell.dir().resolve(UPDATE_CHECK_EXE_NAME)
        val cachedAppPath = windowsApp.result.appPathInCache
        val stubPathInApp = cachedAppPath.resolve(msixStub.fileName)
        UserError.verify(
            Files.notExists(stubPathInApp),
            "You may not include a file called " + UPDATE_CHECK_EXE_NAME + " in your package, because that file is created by Conveyor."
        )
        writeMSIXStub(msixStub)

        // Build the MSIX.
        val msixBuilder = MSIXBuilder(windowsApp.result.appPathInCache)
        msixBuilder.manifest = manifest
        val key = keys.signingKey
        if (key != null) {
            msixBuilder.signingData =
                MSIXBuilder.SigningData(
                    key.keyPair,
                    key.certificates,
                    windowsConfig.timestampingServer
                )
        }
        msixBuilder.mimeMap = mimeMap

        // The files that will be stored in the .msix archive in addition to the ones in the cached app path.
        // They all go in the root of the archive.
        msixBuilder.additionalFilesForRoot.add(windowsIcon.logo150x150)
        msixBuilder.additionalFilesForRoot.add(windowsIcon.logo44x44)
        msixBuilder.additionalFilesForRoot.add(msixStub)

        msixBuilder.progress = progressTracker
        val outPath = shell.dir().resolve(fileName)
        msixBuilder.build(outPath)
    }

    private fun writeMSIXStub(path: Path) {
        val icons =
            windowsIcon.fetchIconsTask.resolved
        val logo256 = UserError.verifyNotNull(
            icons.singleOrNull { icon -> icon.size == 256 },
            "You must have a 256x256 icon image."
        )
        val logo512 = UserError.verifyNotNull(
            icons.singleOrNull { icon -> icon.size == 512 },
            "You must have a 512x512 icon image."
        )
        val appInstallerFileURL = appInstallerFileURL(appConfig)
        Logger.debug { "Generating MSIX stub exe with update url: " + appInstallerFileURL }
        generateMSIXStub(
            path,
            listOf(logo256.path, logo512.path),
            appInstallerFileURL,
            windowsConfig.manifests.msix.identityName,
            publisher,
            windowsIcon.result
        )

        val key = keys.signingKey
        if (key != null) {
            val signer = AuthenticodeSigner(key.certificates.toTypedArray(), key.keyPair.private)
                .withProgramName(appConfig.displayName)
                .withTimestamping(true)
                .withTimestampingAuthority(windowsConfig.timestampingServer)
            Logger.debug { "Signing MSIX stub exe." }
            signer.sign(Signable.of(path.toFile()))
        }
    }

    inner class ExeSet {
        val startMenuEntryPoints: Set<String>
        val nonStartMenuEntryPoints: Set<String>

        init {
            // The primary GUI entry point is the one that gets a start menu entry.
            val primaryGUIEntryPoint = windowsApp.result.entryPoints.single { it.primaryGUIEntryPoint }
            startMenuEntryPoints = setOf(primaryGUIEntryPoint.path)

            // Everything else is non-start menu, including console entry points.
            nonStartMenuEntryPoints =
                windowsApp.result.entryPoints.filter { !it.primaryGUIEntryPoint }
                    .map { it.path }.toSet()
        }
    }

    companion object {
        const val UPDATE_CHECK_EXE_NAME: String = "updatecheck.exe"
    }
}
