/*
 * Builds the Windows app directory for one task and records which EXEs in it are entry points. The
 * directory is filled in one of three ways: a JVM app through the JVM helper, an Electron app, or
 * the raw inputs, which must already contain EXEs. Each entry-point EXE then gets its manifest
 * replaced, gets an icon if it has none, and may have its PE subsystem rewritten. After that,
 * every DLL and EXE is signed when signing is enabled. The entry points are written as JSON beside
 * the app directory, and loadFrom reads that layout back. cacheKey folds in the console mode, the
 * signing certificate, the timestamping server, the manifest and the JVM key, so changing any of
 * these produces a fresh build.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.peHeaderOffset
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.fingerprint
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlin.io.path.div
import kotlin.io.path.extension
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.system.measureTimeMillis
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem
import org.tinylog.kotlin.Logger

/** Assembles the Windows app directory, edits the icons, manifests and subsystems of its EXEs and signs its code files. */
@WindowsScope
class WindowsAppTask(build: ConveyorBuild,
                     private val machine: Machine,
                     private val appConfig: AppConfig,
                     private val windowsIcon: WindowsIconTask,
                     private val windowsConfig: WindowsConfig,
                     private val keys: WindowsKeys,
                     private val jvmHelper: JVMAppTaskHelper,
                     private val baseConfiguredInputs: BaseConfiguredInputsTask,
                     @OptionalDependency private var electron: ElectronTask?) : CachedBuildTask<WindowsAppTask.Result>(build, schemaVersion = 2), Gettable {
    init {
        // Constructing the task for a non-Windows machine throws IllegalArgumentException.
        require(machine.os == OperatingSystems.Windows)
    }

    /**
     * build tests this before isElectronApp, so a config that qualifies as both is treated as a
     * JVM app.
     */
    private fun isJVMApp() = jvmHelper.unavailability == null
    private fun isElectronApp() = electron != null

    override val dependencies: TaskDependencies get() {
        // The JVM helper's dependencies are added only for JVM apps.
        return super.dependencies + if (isJVMApp()) jvmHelper.dependencies else null
    }

    class Result(val entryPoints: List<WindowsEntryPoint>, val appPathInCache: Path) : Gettable {
        override val pathToGet: Path get() = appPathInCache
    }

    /**
     * path is relative to the app directory. A null consoleMode leaves the EXE's subsystem as it
     * is, because build only rewrites it when the value is non-null.
     */
    @Serializable
    data class WindowsEntryPoint(val path: String, val consoleMode: Boolean?, val primaryGUIEntryPoint: Boolean)

    /**
     * JVM apps keep launchers in bin and app files in app, while other apps use the root for both.
     * For example, the icon lands at app/app.ico for a JVM app and at ./app.ico otherwise.
     */
    private fun getLauncherPath() = Paths.get(if (isJVMApp()) "bin" else ".")
    private fun getAppFilesPath() = Paths.get(if (isJVMApp()) "app" else ".")


    /**
     * The three %s slots are filled in order with the signing text, the rendered manifest and the
     * JVM cache key.
     */
    override val cacheKey: String get() = """
            Editing the EXE to produce a ${if (windowsConfig.console == null) "cli-autodetected" else if (windowsConfig.console == true) "console mode" else "GUI"} Windows app.
            
            %s 
            
            ## Manifest
            
            %s
            
            ## JVM
            
            %s            
        """.trimIndent().format(
            signingDescription(),
            windowsConfig.manifests.exe.render(),
            if (isJVMApp()) jvmHelper.cacheKey else "<not a JVM app>"
        )

    /**
     * willSign requires signingKey to be non-null, so the !! below does not throw.
     */
    private fun signingDescription(): String {
        return if (willSign()) {
            """
            ## Signing
            
            With certificate: ${keys.signingKey!!.certificatesFingerprint}
            Timestamping with: ${windowsConfig.timestampingServer}
        """.trimIndent()
        } else {
            "Signing not requested."
        }
    }

    /**
     * build cds into app and writes ../entrypoints.json, so the JSON sits beside the app directory
     * within the cache entry.
     */
    override fun loadFrom(cacheEntry: Path): Result {
        return Result(
                entryPoints = Json.decodeFromString(cacheEntry.resolve("entrypoints.json").readText()),
                appPathInCache = cacheEntry.resolve("app")
        )
    }

    override val pathToGet: Path get() = result.appPathInCache

    override fun build(shell: Shell) {
        with(shell) {
            jvmHelper.maybeVerifyWeHaveAJVM()
            // Every relative path used later, including hard-link targets and ls patterns,
            // resolves under app.
            shell.cd("app")

            val entryPoints: List<WindowsEntryPoint> = if (isJVMApp()) {
                shell.populateJVMApp()
            } else if (isElectronApp()) {
                populateElectronApp(shell)
            } else {
                shell.hardLink(baseConfiguredInputs.result, ".")
                val console = windowsConfig.console
                val exes = shell.ls("*.exe")
                UserError.verify(exes.isNotEmpty(), "No EXE files were found in the root of the Windows inputs.")
                val primaryEXEName = "${appConfig.fsname}.exe"
                // Holds the EXE when there is exactly one, and null otherwise.
                val primaryEXE = exes.singleOrNull()
                // Example: with foo.exe and bar.exe and fsname foo, primaryEXE is null, but
                // foo.exe matches, so the check passes. With fsname baz, the error lists both
                // EXEs.
                UserError.verify(primaryEXE != null || exes.any { it.fileName.toString() == primaryEXEName },
                    "When there is more than one EXE you must name one $primaryEXEName to disambiguate the primary entry point:\n" +
                    exes.bulletedList { it.fileName.toString() }
                )
                // The primary flag is set when the EXE is the only one or its name matches
                // exactly. The configured console value applies to every EXE.
                exes.map { exe -> WindowsEntryPoint(exe.fileName.toString(), console, exe == primaryEXE || exe.fileName.toString() == primaryEXEName ) }
            }

            // Each branch above marks exactly one entry point as primary, and this check enforces
            // that.
            check(entryPoints.count { it.primaryGUIEntryPoint } == 1)
            UserError.verify(entryPoints.isNotEmpty(), "No Windows executables were found in the inputs.")

            // Edit any executables for app icons/manifests.
            for (ep in entryPoints) {
                val path = ep.path
                val cli = ep.consoleMode
                val exe = shell.dir() / path
                require(exe.extension.lowercase() == "exe")
                // The channel is opened read-write because both edits modify the file in place.
                // use closes it even if an edit throws.
                FileChannel.open(exe, StandardOpenOption.READ, StandardOpenOption.WRITE).use { channel: FileChannel ->
                    embedIconsAndManifest(channel)
                    if (cli != null)
                        modifySubsystemID(channel, cli)
                }
            }

            // The icon file is copied next to the app files after the EXEs have been edited.
            shell.cp(windowsIcon.result, "${getAppFilesPath()}/app.ico")
            // Signing runs after every edit above, because changing a file's bytes after
            // Authenticode signing would invalidate its signature.
            signAllCodeFiles(shell)

            shell.write("../entrypoints.json", Json.encodeToString(entryPoints))
        }
    }

    /**
     * The Electron distribution is hard-linked into the root, and the app's inputs go under
     * resources/app. The single primary entry point is named after the display name.
     */
    private fun populateElectronApp(shell: Shell): List<WindowsEntryPoint> {
        check(isElectronApp())
        shell.hardLink(electron!!.result)
        shell.hardLink(baseConfiguredInputs.result, shell.mkdir("resources/app"))
        return listOf(WindowsEntryPoint(appConfig.displayName + ".exe", windowsConfig.console, true))
    }

    /**
     * Signing happens only when the config requests it and a key is available; otherwise it is
     * skipped without error.
     */
    private fun willSign(): Boolean {
        return windowsConfig.sign && keys.signingKey != null
    }

    private fun signAllCodeFiles(shell: Shell) {
        if (!willSign()) return
        signFiles(checkNotNull(keys.signingKey), findAllCodeFiles(shell.dir()))
    }

    /**
     * A single signer is built once and shared by every file. It timestamps against the configured
     * server with up to 10 retries.
     */
    private fun signFiles(key: X509SigningKey, toSign: List<Path>) {
        val tsa = windowsConfig.timestampingServer
        val signer =
                AuthenticodeSigner(
                        key.certificates.toTypedArray(),
                        key.keyPair.private
                ).withProgramName(appConfig.displayName)
                 .withTimestamping(true)
                 .withTimestampingAuthority(tsa)
                 .withTimestampingRetries(10)

        val progressReport = ProgressReport("Signing")
        for (file in toSign.withProgress(progressTracker, progressReport)) {
            signFile(file, key, tsa, signer)
        }
    }

    private fun signFile(signable: Path, key: X509SigningKey, tsa: String, signer: AuthenticodeSigner) {
        // The text is passed to get as a cache key made from the file's fingerprint, app name,
        // certificate chain and TSA. The block writes the signed copy into out, and the returned
        // directory holds that copy under the same file name.
        val cachedOutput = get("""
              |# Signed Windows PE file ${signable.fileName}
              |
              |Fingerprint: ${signable.fingerprint()}
              |For: ${appConfig.displayName} 
              |Cert chain fingerprint: ${key.certificatesFingerprint}
              |TSA: $tsa""".trimMargin()) { out ->
            Logger.debug { "Signing $signable with TSA $tsa" }
            // The block signs a copy inside out, so the file in the app directory is untouched
            // until the swap below.
            val copied = Files.copy(signable, out.resolve(signable.fileName))
            var timeSpent = measureTimeMillis {
                Signable.of(copied.toFile()).use { signer.sign(it) }
            }
            // The threshold is 5000 ms. A 7300 ms signature, for example, prints a one-time
            // warning reading 7.30 seconds.
            if (timeSpent > 5000)
                PrintUtils.warnOnce("HSM or timestamping server $tsa is extremely slow (took %.2f seconds to sign). Try setting a different TSA in app.windows.timestamping-server.".format(timeSpent / 1000.0))
        }
        // Files.createLink fails if the target already exists, so the unsigned file is deleted
        // first and then replaced by a hard link to the signed copy.
        Files.delete(signable)
        Files.createLink(signable, cachedOutput / signable.fileName)
    }

    /**
     * Matches .dll and .exe names case-insensitively. Sorting gives a stable signing order, and
     * use closes the walk stream.
     */
    private fun findAllCodeFiles(from: Path): List<Path> {
        return Files.walk(from).use { s ->
            s.filter { path ->
                val name = path.fileName.toString().lowercase()
                name.endsWith(".dll") || name.endsWith(".exe")
            }.toList().sorted()
        }
    }

    /**
     * The manifest is always replaced. An icon is embedded only when the EXE has none, so any
     * existing icons are kept.
     */
    private fun embedIconsAndManifest(file: FileChannel) {
        val iconPath = windowsIcon.result
        check(iconPath.toString().lowercase().endsWith(".ico"))
        val manifest = windowsConfig.manifests.exe.render()
        Logger.debug { "Embedding icon $iconPath and manifest:\n$manifest" }
        val editor = PEResourceEditor.loadFrom(file)
        editor.manifest = manifest
        if (editor.icons.isEmpty())
            editor.icons = listOf(ByteBuffer.wrap(iconPath.readBytes()))
        editor.saveTo(file)
    }

    /**
     * The header is written only when the current subsystem differs. Console maps to 3 and GUI to
     * 2, written as a two-byte little-endian value.
     */
    private fun modifySubsystemID(file: FileChannel, isConsoleApp: Boolean) {
        val peFile = PEFile(file)
        val desiredValue = if (isConsoleApp) Subsystem.WINDOWS_CUI else Subsystem.WINDOWS_GUI
        if (peFile.subsystem != desiredValue) {
            Logger.debug { "Setting the EXE subsystem to ${if (isConsoleApp) "console" else "GUI"}" }
            val desiredShort = (if (isConsoleApp) 0x3 else 0x2).toShort()
            // The subsystem field lives 92 bytes after the start of the PE header.
            file.write(ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(desiredShort)
                .flip(),
                peHeaderOffset(file) + 92)
        }
    }

    /**
     * Example: "Foo" becomes "Foo.exe", while "Foo.EXE" is returned unchanged.
     */
    private fun ensureExeSuffix(name: String): String {
        return if (!name.lowercase().endsWith(".exe")) "$name.exe" else name
    }

    private fun Shell.populateJVMApp(): List<WindowsEntryPoint> {
        val ec = jvmHelper.enhancedConfig
        // Without an explicit exeName, the GUI launcher takes the display name.
        val guiExeName = ensureExeSuffix(ec.gui.exeName ?: "${appConfig.displayName}.exe")
        // Console mode for the GUI launcher falls back from the GUI config to the Windows config,
        // then to false. Whether the console launcher is used follows willSign.
        val main = JVMLauncher(
            launcherName = guiExeName,
            machine = machine,
            jvmConfig = ec.gui,
            useConsoleLauncher = willSign(),
            consoleMode = ec.gui.console ?: windowsConfig.console ?: false
        )
        UserError.verifyNotNull(main.jvmConfig.mainClass,
                    "Your application must have a GUI entry point for Windows. If your app is CLI only, try setting its entry point as the GUI entry point anyway.")
        val launcherName = main.launcherName
        // Each CLI launcher is a copy of the GUI launcher with its own name and config. exeName
        // must be set, and console mode defaults to true.
        val cli = ec.cli.map { cliAttrs ->
            val name = ensureExeSuffix(cliAttrs.exeName!!)
            main.copy(
                launcherName = name,
                jvmConfig = cliAttrs,
                consoleMode = cliAttrs.console ?: windowsConfig.console ?: true
            )
        }
        val options = JVMAppTaskHelper.Options(getLauncherPath(), getAppFilesPath(), Paths.get("."), main, cli)

        if (main.jvmConfig.mainClass == null && appConfig.windows?.updates?.blockStart == true)
            throw UserError("Windows CLI applications cannot use aggressive updates. Windows doesn't check for updates during the CLI launch code path. Try setting `app.windows.updates` to `background` or `manual`.")

        // The JVM helper populates the current directory, which is app, using the launcher and
        // app-file paths chosen above.
        jvmHelper.build(dir(), options, progressTracker)

        // Move jvm.dll out of the server directory into the runtime's bin directory.
        val jvmBin = dir() / options.runtimePath / "bin"
        // The move must come before the delete, because Files.delete fails on a non-empty
        // directory.
        Files.move(jvmBin / "server" / "jvm.dll", jvmBin / "jvm.dll")
        Files.delete(jvmBin / "server")

        // Remove the JDK files that the app doesn't need.
        for (file in jvmHelper.enhancedConfig.unwantedJDKFiles) {
            // Files that are absent from this runtime are skipped.
            if (exists(file)) {
                Logger.debug { "Removing unwanted JDK file $file" }
                rm(file)
            }
        }

        // The GUI launcher is the only primary entry point. CLI launchers are listed under the
        // options' launcher path with their own console modes.
        return listOf(WindowsEntryPoint((getLauncherPath() / launcherName).toString(), main.consoleMode, true)) +
                options.cliLaunchers.map { cliLauncher -> WindowsEntryPoint((options.launcherPath / cliLauncher.launcherName).toString(), cliLauncher.consoleMode, false) }
    }
}
