/*
 * Assembles a macOS .app bundle for one CPU architecture, signs it when a signing key is available
 * and requested, then fixes file permissions. build() lays out the bundle first, choosing one of
 * three population paths: JVM launchers, an Electron runtime or copied native inputs. It then adds
 * the icon, a merged Info.plist, PkgInfo and, when updates are enabled, the Sparkle framework. The
 * Electron and native paths also copy libconveyor.dylib into Contents/Frameworks and may inject it
 * into Cocoa executables. Each population path returns the bundle's executables with the main one
 * first, and that first name becomes CFBundleExecutable.
 */
package hydraulic.conveyor.tasks.mac

import com.dd.plist.PropertyListParser
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory.fromAnyRef
import com.typesafe.config.ConfigValueType

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.mac.MacBundleSigner
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.asApplePList
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.conveyor.mac.injectMacDylib
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.assertExists
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion

import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream

import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.absolutePathString
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

/**
 * Builds the app folder in different ways and runs the steps common to all.
 */
@MacScope
class MacAppTask(
    build: ConveyorBuild,
    private val appleICNS: AppleIconConversionTask,
    private val cpu: CPUArchitecture,
    private val sparkleInputs: SparkleInputsTask,
    private val keys: MacKeys,
    private val config: MacConfigAccess,
    private val machine: Machine,
    private val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    @OptionalDependency var electron: ElectronTask?
) : CachedTreeTask(build, 4) {
    init {
        // Constructing this task for a non-macOS machine throws IllegalArgumentException.
        require(machine.os == OperatingSystems.macOS)
    }

    /**
     * The JVM path is chosen whenever the helper reports no unavailability, even if an Electron
     * task is also injected.
     */
    private fun isJVMApp() = jvmHelper.unavailability == null
    private fun isElectronApp() = electron != null

    /**
     * The JVM helper's dependencies are added only for JVM apps; otherwise takeIf yields null.
     */
    override val dependencies: TaskDependencies
        get() = super.dependencies + (jvmHelper.dependencies.takeIf { isJVMApp() })

    /**
     * Checks run in order and the first non-null reason wins: base unavailability, then AARCH64
     * with signing not requested, then AARCH64 with signing requested but no usable signing setup.
     * x86 builds never fail here because of signing.
     */
    override val unavailability: BuildTask.Unavailable?
        get() = super.unavailability
            ?: BuildTask.DisabledByConfiguration("app.mac.sign").takeIf {
                cpu == CPUArchitectures.AARCH64 && !config.signingRequested
            }
            ?: BuildTask.Unavailable("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.").takeIf {
                cpu == CPUArchitectures.AARCH64 && !config.signingAvailable
            }

    /**
     * The cache key combines the config's text with the JVM helper's key, so any change to either
     * rebuilds the bundle.
     */
    override val cacheKey
        get() = "## Config\n        \n%s\n\n## JVM\n    \n%s".format(
            config.toString(),
            if (isJVMApp()) jvmHelper.cacheKey else "<not a JVM app>"
        )


    override fun build(shell: Shell) {
        // Fail early if the chosen JVM is invalid.
        jvmHelper.maybeVerifyWeHaveAJVM()
        // Signing must follow layout so that every file placed in the bundle is covered by the
        // signature.
        layoutAppFolder(shell)
        maybeSign(shell)
        correctPermissions(shell.path(config.appFolderName))
    }

    private fun layoutAppFolder(shell: Shell) {
        // Paths inside this block are relative to the app folder.
        shell.cd(config.appFolderName) {
            val macOSExes: List<Path> = when {
                isJVMApp() -> populateJVMApp(shell)
                isElectronApp() -> populateElectronApp(shell)
                else -> populateNativeApp(shell)
            }

            // An empty executable list is a user error rather than a crash, because native inputs
            // may lack any binaries.
            UserError.verify(
                macOSExes.isNotEmpty(),
                "No executables were found in the Contents/MacOS directory for $machine."
            )

            // The first executable is the main one.
            val exeName = macOSExes.first().fileName.toString()

            // Later relative paths (Resources, Info.plist, PkgInfo, Frameworks) are all under
            // Contents.
            shell.cd("Contents")
            shell.mkdir("Resources")
            shell.cp(appleICNS.result, "Resources/app.icns")
            writeAppInfoPList(shell, exeName)
            generatePkgInfo(shell)

            // Any updateMode except the literal "none" ships Sparkle; the Info.plist gets matching
            // entries in writeAppInfoPList.
            if (config.updateMode != "none")
                shell.cp(sparkleInputs.result.getSingleEntry(), "Frameworks/Sparkle.framework")
        }
    }

    private fun populateElectronApp(shell: Shell): List<Path> {
        // Only reached when isElectronApp() is true, so this check should not fail.
        val electron = checkNotNull(this.electron)
        shell.cp(electron.result, ".")
        shell.rm("Contents/Resources/electron.icns")
        shell.rm("Contents/Resources/default_app.asar")

        // The bootstrap launcher resource is selected by CPU identifier and written under the
        // display name, making it the executable the bundle starts.
        val exePath = shell.path("Contents/MacOS/${config.displayName}")

        shell.javaClass.copyResourceTo(
            "/launchers/mac/${cpu.identifier}/electron-bootstrap",
            exePath
        )

        deobfuscateBinary(exePath)

        shell.cp(baseConfiguredInputs.result, shell.mkdir("Contents/Resources/app"))

        // The returned list is ignored here; the final ls of Contents/MacOS decides the
        // executables and their order.
        injectSparkle(shell)

        // Worked example: "Electron Helper (GPU).app" gives exeName "Electron Helper (GPU)",
        // appName "Helper (GPU)" and bundleId "GPU". Its binary becomes "<displayName> Helper
        // (GPU)" with identifier "<rdnsName>.ElectronHelperGPU".
        for (helperDir in shell.ls("Contents/Frameworks/Electron Helper*.app")) {
            val helperDirName = helperDir.fileName.toString()
            val exeName = helperDirName.removeSuffix(".app")
            val appName = exeName.removePrefix("Electron ")
            val bundleId = appName.removeSurrounding("Helper (", ")")

            shell.mv("Contents/Frameworks/$helperDirName/Contents/MacOS/$exeName", "Contents/Frameworks/$helperDirName/Contents/MacOS/${config.displayName} $appName")

            val plist = shell.path("Contents/Frameworks/$helperDirName/Contents/Info.plist")

            // Only these three keys are overwritten; every other key in the helper's Info.plist is
            // kept.
            val appleplist = (plistToConfigValue(plist) as ConfigObject).withValue("CFBundleExecutable", fromAnyRef(config.displayName + " " + appName))
                .withValue("CFBundleName", fromAnyRef(config.displayName + " " + appName))
                .withValue("CFBundleIdentifier", fromAnyRef("${config.rdnsName}.ElectronHelper$bundleId"))

            shell.write(plist, appleplist.asApplePList(4))


            // The helper folder is renamed last, because the earlier paths in this iteration still
            // use its old name.
            shell.mv("Contents/Frameworks/$helperDirName", "Contents/Frameworks/${config.displayName} $appName.app")
        }

        return shell.ls("Contents/MacOS")
    }

    private fun populateNativeApp(shell: Shell): List<Path> {
        shell.cp(baseConfiguredInputs.result, ".")

        return injectSparkle(shell)
    }

    /**
     * Requires a Contents/MacOS directory to exist; otherwise assertExists fails with the given
     * message.
     */
    private fun injectSparkle(shell: Shell): List<Path> {
        shell.mkdir("Contents/Frameworks")
        val libPath = shell.path("Contents/Frameworks/libconveyor.dylib")
        shell.javaClass.copyResourceTo("/launchers/mac/${cpu.toString().lowercase()}/libconveyor", libPath)
        deobfuscateBinary(libPath)

        val macosDir = shell.path("Contents/MacOS").assertExists("a macOS bundle requires a Contents/MacOS directory.")
        check(macosDir.isDirectory())
        val macosExes = shell.ls(macosDir).toMutableList()

        //move the main binary to come first
        macosExes.indexOfFirst { it.fileName.toString() == config.displayName }.takeIf { it > 0 }?.also {
            macosExes.add(0, macosExes.removeAt(it))
        }

        // The dylib is copied whether or not injection is enabled; the flag only controls whether
        // executables load it.
        if (config.injectSparkleLoader) {
            for (exe in macosExes) {
                if (!shouldSkipInjection(exe)) {
                    Logger.info { "Injecting ${exe.name} with sparkle loader" }
                    injectMacDylib(exe, "@executable_path/../Frameworks/libconveyor.dylib", false)
                } else
                    Logger.info { "Not injecting ${exe.name} with sparkle loader" }
            }
        }
        return macosExes
    }

    /**
     * Returns true (skip) when no GUI library is found or when parsing fails. Only executables
     * judged to be Cocoa apps get the loader.
     */
    private fun shouldSkipInjection(exe: Path) = try {
        var cocoaGuiApp = false
        // A file is first read as a fat (universal) Mach-O. Here a GUI library in any architecture
        // slice marks the whole file as Cocoa.
        try {
            RandomAccessFileKaitaiStream(exe.absolutePathString()).use { file ->
                val parser = MachOFat(file)
                for (arch in parser.fatArchs()) {
                    val obj = arch.`object`()
                    if (searchMachOForGUILibraries(obj, exe)) {
                        cocoaGuiApp = true
                        break
                    }
                }
            }
        } catch (e: KaitaiStream.ValidationNotEqualError) {
            RandomAccessFileKaitaiStream(exe.absolutePathString()).use { file ->
                cocoaGuiApp = searchMachOForGUILibraries(MachO(file), exe)
            }
        }
        !cocoaGuiApp
    } catch (e: Exception) {
        Logger.error(e, "Mach-O parse failure in $exe")
        PrintUtils.warnOnce("Could not determine if ${exe.fileName} uses Cocoa due to Mach-O parsing failure. Assuming it doesn't, so it won't get the Sparkle loader.")
        true
    }

    // Guesses whether an executable is a Cocoa GUI app from the libraries it loads, weak or not.
    private fun searchMachOForGUILibraries(machO: MachO, exe: Path): Boolean {
        var loadsCocoa = false
        for (command in machO.loadCommands()) {
            if (command.type() == MachO.LoadCommandType.LOAD_DYLIB || command.type() == MachO.LoadCommandType.LOAD_WEAK_DYLIB) {
                val dylibPath = (command.body() as MachO.DylibCommand).name()
                Logger.trace { "${exe.name} loads: $dylibPath" }
                // Matching uses path suffixes, so a framework binary path such as
                // ".../AppKit.framework/Versions/C/AppKit" matches.
                if (dylibPath.endsWith("AppKit") ||
                    dylibPath.endsWith("Cocoa") ||
                    dylibPath.endsWith("Electron Framework")
                ) loadsCocoa = true


                // An executable that already links anything with "Sparkle" in its path is also
                // treated as a GUI app.
                if ("Sparkle" in dylibPath) loadsCocoa = true
            }
        }
        return loadsCocoa
    }

    private fun maybeSign(shell: Shell) {
        if (willSign()) {
            // LSMinimumSystemVersion must be present in the merged config Info.plist;
            // Config.getString throws if it is missing.
            val minSystemVersion = ComparableVersion(
                config.infoPlist.toConfig().getString("LSMinimumSystemVersion")
            )

            val codeSigningKey = keys.codeSigningKey!! // bang is safe because willSign
            val bundleSigner = MacBundleSigner(codeSigningKey, minSystemVersion)
            bundleSigner.sign(
                with(shell) { dir() / config.appFolderName },
                config.entitlementsPList,
                progressTracker
            )
        } else if (cpu == CPUArchitectures.AARCH64) {
            // This won't be hit due to availability check but just in case.
            throw UserError("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.")
        }
    }

    private fun willSign() = config.signingRequested && keys.codeSigningKey != null

    private fun correctPermissions(appFolder: Path) {
        val appFolderShell = Shell(appFolder)
        // Afterwards each direct entry of Contents/MacOS is set to 755, whatever executable bits
        // it had before.
        appFolderShell.chmod(appFolder, "u+rw,g-w", "g-w,o-w")
        // Everything in Contents/MacOS is made executable.
        for (file in appFolderShell.path("Contents/MacOS/").listDirectoryEntries())
            appFolderShell.chmod(file, "755", "")
    }

    /**
     * Computed once per task. An https base URL needs no exception. Any other scheme warns unless
     * the host is localhost, and returns an NSAppTransportSecurity entry that allows insecure HTTP
     * loads for that host and its subdomains.
     */
    private val appTransportSecurityExceptions: Map<String, Any> by lazy {
        val url = config.baseURL
        when (url.scheme) {
            "https" -> mapOf()
            else -> {
                if (url.host != "localhost")
                    PrintUtils.printWarning("Update serving site ${url.host} doesn't use HTTPS, the resulting app may be insecure.")

                val domain = "\"" + url.host + "\""

                mapOf(
                    "NSAppTransportSecurity" to mapOf(
                        "NSExceptionDomains" to mapOf(
                            domain to mapOf(
                                "NSIncludesSubdomains" to true,
                                "NSExceptionAllowsInsecureHTTPLoads" to true,
                                "NSThirdPartyExceptionAllowsInsecureHTTPLoads" to true,
                            )
                        )
                    )
                )
            }
        }
    }

    /**
     * User-supplied Sparkle options take precedence over the generated feed URL, public key and
     * transport-security entries.
     */
    private val sparkleInfoEntries: Config by lazy {
        config.sparkleOptions.toConfig().withFallback(
            ConfigFactory.parseMap(
                mapOf(
                    "SUFeedURL" to config.sparkleURL(cpu),
                    "SUPublicEDKey" to keys.sparklePublicKeyAsString
                ) + appTransportSecurityExceptions
            )
        )
    }

    /**
     * Precedence from highest to lowest: config infoPlist, the input bundle's own Info.plist, then
     * Sparkle entries. CFBundleExecutable is always replaced by exeName.
     */
    private fun writeAppInfoPList(shell: Shell, exeName: String): Path {
        var plistCV = config.infoPlist

        // Values from the config take precedence over those in an Info.plist found in the input.
        if (shell.exists("Info.plist")) {
            plistCV = plistCV.withFallback(plistToConfigValue(shell.path("Info.plist")) as ConfigObject)
        }

        if (config.updateMode != "none")
            plistCV = plistCV.withFallback(sparkleInfoEntries)

        plistCV = plistCV.withValue("CFBundleExecutable", fromAnyRef(exeName))

        // Every dot separated component of the bundle version must be an integer.
        val bundleVersion = plistCV.toConfig().getString("CFBundleVersion")
        // Example: "1.2.3" passes; "1.2.3-beta" fails because "3-beta" is not an integer. An empty
        // version also fails, since it splits to a single empty part.
        val bundleVersionOK =
            bundleVersion.split(".").all { it.toIntOrNull() != null }     // ensures the dot separated values are all ints
        UserError.verify(
            bundleVersionOK,
            """
            |Mac app bundles are picky about version numbers. They must consist solely of numbers separated by dots.
            |You are trying to use: $bundleVersion which doesn't comply with the rules.
            |See: https://developer.apple.com/documentation/bundleresources/information_property_list/cfbundleversion
            |Or, try overriding `app.mac.info-plist.CFBundleVersion` with a version number they will accept.""".trimMargin()
        )

        // The merged result overwrites any Info.plist already present in Contents.
        return shell.write("Info.plist", plistCV.asApplePList(4))
    }

    /**
     * A plist whose root is not a dictionary, such as an array, fails the check with
     * IllegalStateException.
     */
    private fun plistToConfigValue(plistPath: Path): ConfigValue {
        val nsDict = plistPath.inputStream().use { PropertyListParser.parse(it) }
        val configObj = fromAnyRef(nsDict.toJavaObject())
        check(configObj.valueType() == ConfigValueType.OBJECT) { "Info.plist is an unknown format, root object is ${nsDict::class.java.simpleName}, converted object was ${configObj.valueType()}" }
        return configObj
    }

    private fun generatePkgInfo(shell: Shell) {
        // The contents are fixed and do not depend on the config.
        shell.path("PkgInfo").writeText("APPL????")
    }

    private fun populateJVMApp(shell: Shell): List<Path> {
        val enhancedConfig = jvmHelper.enhancedConfig

        // The unnamed launcher is a template: the main launcher gets a name from the GUI exeName
        // or the display name. Each CLI launcher copies the template with its own config, so only
        // the main launcher carries the GUI config.
        val mainLauncher = JVMLauncher(
            "",
            machine,
            enhancedConfig.gui,
            willSign(),
            config.updateMode == "aggressive"
        )

        val mainLauncherWithName = mainLauncher.copy(
            launcherName = enhancedConfig.gui.exeName ?: config.displayName
        )

        val guiEntrypoint = mainLauncherWithName.jvmConfig.mainClass
        UserError.verifyNotNull(
            guiEntrypoint,
            "Your application must have a GUI entry point for macOS. If your app is CLI only, try setting its entry point as the GUI entry point anyway."
        )

        // Every CLI launcher must have an exeName; checkNotNull throws if one is null.
        val extraLaunchers = enhancedConfig.cli.map { extraLauncherConfig ->
            mainLauncher.copy(
                launcherName = checkNotNull(extraLauncherConfig.exeName),
                jvmConfig = extraLauncherConfig
            )
        }

        val macOS = Paths.get("MacOS")
        val resources = Paths.get("Resources")
        val runtime = Paths.get("runtime")

        // These paths are relative to Contents, where jvmHelper.build runs below.
        val options = JVMAppTaskHelper.Options(
            macOS,
            resources,
            runtime,
            mainLauncherWithName,
            extraLaunchers,
            Paths.get("Contents", "Home")
        )

        return shell.cd("Contents") {
            jvmHelper.build(shell.dir(), options, shell.progressTracker)

            // Clean up JDK files that the user doesn't want in their app.
            shell.cd("runtime/Contents/Home") {
                // Missing files are skipped, so listing a file that this JDK lacks is harmless.
                for (file in jvmHelper.enhancedConfig.unwantedJDKFiles) {
                    if (shell.exists(file)) {
                        Logger.debug { "Deleting unwanted file $file" }
                        shell.rm(file)
                    }
                }
            }

            // The main launcher comes first, which makes it the bundle's CFBundleExecutable.
            val exeNames = listOf(mainLauncherWithName.launcherName) + extraLaunchers.map { it.launcherName }
            with(shell) { exeNames.map { dir() / options.launcherPath / it } }
        }
    }
}
