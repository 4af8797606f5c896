package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.utils.native_.cpuArchitectureFromELF
import hydraulic.factory.utils.native_.cpuArchitectureFromPE
import hydraulic.factory.utils.native_.cpuArchitecturesFromMachO
import hydraulic.factory.utils.native_.unixFlavorFromELF
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.parallelForEachWithProgress
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.shell.kotlin.cd
import hydraulic.utils.concurrency.scopedForkJoinPool
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.lang.module.ModuleFinder
import java.lang.module.ModuleReference
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.SortedSet

import kotlin.io.path.absolute
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.pathString
import kotlin.io.path.readLines
import kotlin.io.path.relativeTo
import kotlin.io.path.writeLines
import kotlin.random.Random
import kotlin.random.nextULong

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.jetbrains.annotations.VisibleForTesting
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.tinylog.kotlin.Logger

/**
 * Takes in the JAR files from an app or a GUI wrapper and then reprocesses them to remove the unique metadata.
 * Aligns dates, permissions and archive layouts so the output JARs are byte-for-byte reproducible for any given input.
 * <p>
 * If native libraries are detected inside the JARs then they are also stripped out and saved to the appropriate
 * machine directory, unless Conveyor is configured to not do this (in which case they are kept in the JARs).
 * <p>
 * JARs detected to be explicit modules are listed in a modular-jars.txt file.
 * <p>
 * If "detect" is among the configured JVM modules, the JDeps tool is run on all of the JARs that were not sorted
 * into the modular or classpath sets. The results are saved into a required-jdk-modules.txt file.
 */
@MachineScope
class ProcessedJarsTask(build: ConveyorBuild,
    val baseInputs: BaseConfiguredInputsTask,
    private val jdkInputsTask: JDKInputsTask,
    private val linkerJDK: LinkerJDKTask,
    private val appConfig: AppConfig
) : CachedBuildTask<ProcessedJarsTask.JarInfo>(build, 2) {
    @VisibleForTesting
    var jdepsWasRun: Boolean = false

    @get:VisibleForTesting
    val scanWithJDeps: Boolean
        // If the user explicitly asked for "detect" then we'll analyze the app and attempt to find all the required
        // modules automatically.
        get() = appConfig.jvm.modules.contains("detect")

    private val jdk: JDK get() {
        return jdkInputsTask.detectedJDK!!
    }

    private val javaVer get()= jdk.javaVersion.feature()

    /**
     * The JDK used for linking runs jdeps, and the app's Java feature version selects which
     * multi-release class versions are analysed.
     */
    private val jdepsCmd get() = "${linkerJDK.result.path!!}/bin/jdeps --multi-release $javaVer --list-deps --ignore-missing-deps"

    /**
     * The key covers every setting that changes the output, so toggling debug stripping, native
     * extraction or the jdeps command forces a rebuild.
     */
    override val cacheKey get() =
        if (scanWithJDeps)
            """
                Scan for dependencies using command: $jdepsCmd
                
                Stripping debug info: ${appConfig.jvm.stripDebugInfo}
                Extracting native libraries: ${appConfig.jvm.extractNativeLibraries}
            """.trimIndent()
        else
            """
                JDeps scan not requested
                
                Stripping debug info: ${appConfig.jvm.stripDebugInfo}
                Extracting native libraries: ${appConfig.jvm.extractNativeLibraries}
            """.trimIndent()

    override fun build(shell: Shell) {
        // Find all the jars that we'll process.
        val jarsIn = ArrayList<Path>()
        shell.cd(baseInputs.result) {
            jarsIn += shell.ls("*.jar")

            if (shell.exists("defaultgui"))
                jarsIn += shell.ls("defaultgui/*.jar")
        }

        val jars = shell.mkdir("jars")
        // Relative paths let processJars rebuild the same subdirectory layout inside "jars".
        val inputJars = jarsIn.map { it.relativeTo(baseInputs.result) }

        // This task outputs results into the directory named "jars".
        reprocessAndExtractNatives(inputJars, jars)

        // We won't modify the files in "jars" from this point onwards, so we should now know the complete list.
        val listing = shell.ls(jars)

        // Now figure out which ones are modules (and thus should not be scanned).
        val (modularJars, classpathJars) = calculateModules(listing)

        // Save the modular JARs into the "modular-jars.txt" file, relative to the cache entry. loadFrom reads it back.
        shell.write("modular-jars.txt", modularJars.joinToString("\n") { it.relativeTo(shell.path(".")).pathString })

        // If requested, scan all JARs that are neither modular nor classpath JARs.
        if (scanWithJDeps) {
            // Automatic modules, and JARs that ModuleFinder rejected, end up in neither set, so
            // they are the ones handed to jdeps.
            val toScan = listing.filter { it !in modularJars && it !in classpathJars }
            val scanResult = jdepsScan(toScan)
            // The list is sorted so the file content is stable across runs. Each line is either a
            // module name or a module name followed by "/" and a package, which loadFrom splits
            // apart again.
            shell.write("required-jdk-modules.txt", scanResult.allRequiredSpecs.toList().sorted().joinToLines())
            shell.mkdir("analysis")
            for ((m, users) in scanResult.dependencyMap)
                shell.path("analysis/${m}.txt").writeLines(users.toSortedSet())
        }
    }

    class JarInfo(
        private val cacheEntry: Path,
        val jars: List<Path>,
        val explicitModules: Set<ModuleReference>,
        /** The JDK modules that are required by this program. Null if we didn't analyze the program. */
        val requiredJDKModules: Set<String>?,
        /** Names of Java packages that must be opened up in order for this program to work. */
        val requiredOpenPackages: Set<String>?
    ) : Gettable {
        fun libsForMachine(machine: Machine): List<Path> {
            val machineDir = nativeLibsDir(pathToGet) / machine.toString()
            // A machine that has no extracted libraries has no directory at all, and this returns
            // an empty list for it.
            return if (machineDir.isDirectory()) machineDir.listDirectoryEntries() else listOf()
        }

        override val pathToGet: Path get() = cacheEntry / "jars"
    }

    override fun loadFrom(cacheEntry: Path): JarInfo {
        // Find all the processed JARs.
        val jars = cacheEntry.resolve("jars")

        val jarFiles = jars.listDirectoryEntries("*.jar")
        if (jarFiles.isEmpty())
            PrintUtils.warnOnce("There are no JAR files in your inputs. Did you forget to add some?")

        // Find all the modular JARs that were found earlier.
        val modularJarsFile = cacheEntry.resolve("modular-jars.txt")
        // Blank lines are filtered out because an empty list of modular JARs produces an empty
        // file, which reads back as a single blank line.
        val modularJars = modularJarsFile.readLines().filter { it.isNotBlank() }
        val resolvedModularJars = modularJars.map { cacheEntry.resolve(Paths.get(it)).absolute() }
        // The modules are sorted by name so the set's iteration order is deterministic.
        val explicitModules = ModuleFinder.of(*resolvedModularJars.toTypedArray()).findAll().toSortedSet { a, b ->
            val na: String = a.descriptor().name()
            val nb: String = b.descriptor().name()
            na.compareTo(nb)
        }

        // Find the list of all JDK runtime modules required by the JARs.
        val requiredJDKModulesPath = cacheEntry.resolve("required-jdk-modules.txt")

        val requiredJDKModulesLines: List<String>?
        val requiredJDKModules: SortedSet<String>?
        val requiredOpenPkgs: SortedSet<String>?

        if (requiredJDKModulesPath.exists()) {
            // Analysis was requested by the user.
            requiredJDKModulesLines = requiredJDKModulesPath.takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }
            // A line such as "java.base/sun.misc" counts toward the required module "java.base"
            // and is also recorded as an open package.
            requiredJDKModules = requiredJDKModulesLines?.map { it.substringBefore('/') }?.toSortedSet()
            requiredOpenPkgs = requiredJDKModulesLines?.filter { it.contains("/") }?.toSortedSet()

            Logger.debug { "Loaded required JDK modules from $cacheEntry" }
        } else {
            // Null, as opposed to an empty set, is what tells callers that no analysis was done.
            requiredJDKModules = null // Analysis was not requested by the user.
            requiredOpenPkgs = null
        }

        return JarInfo(cacheEntry, jarFiles, explicitModules, requiredJDKModules, requiredOpenPkgs)
    }

    private class ScanResult(val allRequiredSpecs: Set<String>, val dependencyMap: Map<String, Set<String>>) {}

    private fun jdepsScan(toScan: List<Path>): ScanResult {
        Logger.trace { "Scanning with jdeps: $toScan" }
        // The set is synchronized because several jdeps workers add to it concurrently.
        val result = Collections.synchronizedSet(HashSet<String>())
        val deps = HashMap<String, MutableSet<String>>() // dep -> jars that use it

        scopedForkJoinPool(5, "JDeps Worker") {
            toScan.parallelForEachWithProgress(progressTracker, "Scanning with jdeps") { jar ->
                Shell(Path.of(".")).use { shell ->
                    try {
                        val fingerprint = shell.hash(jar, Shell.FINGERPRINT)
                        // Each JAR gets its own cache entry, keyed on its content hash plus the
                        // exact jdeps command. Unchanged JARs are therefore not rescanned, and the
                        // key changes whenever the JDK path or version does.
                        val entry = get(
                            """
                            # JDeps for ${jar.name}
                            File hash: $fingerprint
                            $jdepsCmd
                            """.trimIndent()
                        ) { dir ->
                            jdepsWasRun = true
                            shell.cd(dir)
                            // The command is split on single spaces, so it relies on the jdeps
                            // path and the JAR path containing no spaces.
                            shell.write("jdeps", shell.cmd(*"$jdepsCmd $jar".split(' ').toTypedArray()))
                        }
                        shell.cd(entry)

                        val lines = if (shell.exists("jdeps")) shell.path("jdeps").readLines().map { it.trim() } else listOf()
                        Logger.trace { "JDeps result for ${jar.name} is:\n${lines.bulletedList()}" }

                        // deps is a plain HashMap that is shared with up to five worker threads,
                        // so every write to it has to go through this lock.
                        synchronized(deps) {
                            for (line in lines) {
                                val module = line.substringBefore('/')
                                deps.getOrPut(module) { LinkedHashSet() }.add(jar.name)
                            }
                        }

                        // Add jdeps results to the total.
                        result.addAll(lines)
                    } catch (e: SubprocessFailed) {
                        // When jdeps fails on one JAR, the error is reported and the scan carries
                        // on. That JAR simply contributes no modules.
                        PrintUtils.printError("jdeps failed scanning JAR ${jar.name}", e)
                    }
                }
            }
        }

        return ScanResult(result, deps)
    }

    private fun calculateModules(jars: List<Path>): Pair<Set<Path>, Set<Path>> {
        // First, get all named modules we have as a mapping (module name -> module reference)
        val modulesByName = HashMap<String, ModuleReference>()
        for (jar in jars) {
            if (!jar.isRegularFile())
                continue
            val result = runCatching {
                ModuleFinder.of(jar).findAll()
            }
            if (result.isFailure) {
                Logger.debug { "Could not find modules in $jar: ${result.exceptionOrNull()}" }
                continue
            }
            // ModuleFinder.of on a single JAR yields exactly one module, which is why single() is
            // used here. If a JAR has no usable descriptor, the failure is caught above and the
            // JAR is skipped.
            val singleModule = result.getOrThrow().single()
            val moduleName = singleModule.descriptor().name()
            modulesByName[moduleName] = singleModule
        }

        // Now we can check if automatic modules were required by the JAR and if so remove it.
        val modularJars = HashSet<Path>()
        val classpathJars = HashSet<Path>()
        // The loop walks a snapshot because the map is modified inside it. The removals still
        // matter: the requires check below reads the live map, so the order in which modules are
        // visited can change how they are classified.
        for ((moduleName, moduleRef) in modulesByName.toMap()) {
            val jarFile = Paths.get(moduleRef.location().get())
            val automodule = moduleRef.descriptor().isAutomatic
            // This finds the required modules that resolve to automatic modules among the app's
            // own JARs. JDK modules and absent modules are not in the map, so they never match.
            val requiredAutomodule = moduleRef.descriptor().requires().filter { modulesByName[it.name()]?.descriptor()?.isAutomatic == true }
            when {
                automodule -> {
                    // Automatic modules go into neither set.
                    Logger.debug { "$moduleName is an automatic module" }
                }
                // An explicit module that depends on an automatic one goes on the classpath rather
                // than being treated as modular.
                requiredAutomodule.isNotEmpty() -> {
                    Logger.debug { "$moduleName requires automatic modules: ${requiredAutomodule.map { it.name() }}" }
                    classpathJars.add(jarFile)
                    modulesByName.remove(moduleName)
                }
                else -> {
                    modularJars.add(jarFile)
                }
            }
        }
        return Pair(modularJars, classpathJars)
    }

    private fun reprocessAndExtractNatives(jars: List<Path>, outputPath: Path) {
        processJars(jars, outputPath) { sourceZip: ZipFile, zipOutput: ZipArchiveOutputStream, jarPath: Path ->

            for (entry in sourceZip.sortZipEntries()) {
                // JavaCV can't be packaged while native libraries are being extracted.
                if ("jniopenblas" in entry.name) {
                    if (appConfig.jvm.extractNativeLibraries)
                        throw UserError("You appear to be packaging an app that uses JavaCV. This currently requires you to set `app.jvm.extract-native-libraries = false` in your config due to an incompatibility between Conveyor and the JavaCPP library aliasing mechanism. Sorry!")
                }

                val guessedOS = entry.guessOSFromName()
                // If the name suggests an OS but extraction is disabled, the entry falls through
                // to the branches below and stays in the JAR.
                if (guessedOS != null && appConfig.jvm.extractNativeLibraries) {
                    extractToMachineDir(outputPath, guessedOS, sourceZip, entry)
                } else if (entry.name == "icudtl.dat") {
                    // The ICU data file is moved out of the JAR into the Windows x64 native library directory.
                    val tmpFile = extract(outputPath, sourceZip, entry)
                    // Only the Windows x64 directory receives this file. It is removed from the
                    // JAR whether or not extraction is enabled.
                    copyToMachineDir(outputPath, Machine.WINDOWS_AMD64, tmpFile, entry.name)
                    tmpFile.deleteExisting()
                } else if (appConfig.jvm.stripDebugInfo && entry.name.endsWith(".class")) {
                    // Dead simple approach: re-serialize the class to remove debug info.
                    val entryCopy = entry.createCanonicalEntry()
                    sourceZip.getInputStream(entry).use { inStream ->
                        try {
                            val classReader = ClassReader(inStream.readAllBytes())
                            val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
                            // SKIP_DEBUG drops the line numbers, local variable names and source
                            // file attributes. COMPUTE_MAXS recomputes the stack and locals sizes
                            // for the rewritten code.
                            classReader.accept(classWriter, ClassReader.SKIP_DEBUG)
                            zipOutput.putArchiveEntry(entryCopy)
                            zipOutput.write(classWriter.toByteArray())
                            zipOutput.closeArchiveEntry()
                            Logger.trace { "Stripped debug info from ${entry.name}" }
                        } catch (e: Exception) {
                            // Fall back to copying the class file unchanged.
                            Logger.error(e, "Error whilst processing ${entry.name}")
                            PrintUtils.warnOnce("Failed to strip debug info from class files (app.jvm.strip-debug-info = true): ${e.message}")
                            // The fallback copies the raw bytes, so the entry is identical to the
                            // source apart from its canonical metadata.
                            sourceZip.getRawInputStream(entry).use { inStream ->
                                zipOutput.addRawArchiveEntry(entryCopy, inStream)
                            }
                        }
                    }
                } else if (appConfig.jvm.stripDebugInfo && entry.name.startsWith("META-INF/")
                    && (entry.isSignatureFile() || entry.name == "META-INF/INDEX.LIST")) {
                    Logger.debug("Stripping ${entry.name} from ${jarPath.name} as it is invalidated by changed class files and debug info stripping is active.")
                } else {
                    val entryCopy = entry.createCanonicalEntry()
                    sourceZip.getRawInputStream(entry).use { inStream ->
                        zipOutput.addRawArchiveEntry(entryCopy, inStream)
                    }
                }
            }
        }
    }

    private fun ZipArchiveEntry.isSignatureFile() = name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA")

    private fun extractToMachineDir(cacheEntry: Path, guessedOS: OperatingSystem, sourceZip: ZipFile, entry: ZipArchiveEntry) {
        val tmpFile = extract(cacheEntry, sourceZip, entry)
        try {
            if (guessedOS == OperatingSystems.Linux) {
                val contentType = Files.probeContentType(tmpFile)
                // A name containing ".so" can match non-ELF files, so the content type is checked
                // before the ELF header is parsed.
                if (contentType != "application/x-elf") {
                    Logger.debug { "Skipping ${entry.name} as it isn't an ELF file" }
                    return
                }
                val flavor = tmpFile.unixFlavorFromELF()
                // Other ELF Unix flavours, such as BSD builds, are not treated as Linux libraries.
                if (flavor != "linux") {
                    Logger.debug { "Skipping ${entry.name} as its Unix flavor is $flavor" }
                    return
                }
            }

            val cpuArchs = when (guessedOS) {
                OperatingSystems.Windows -> setOf(tmpFile.cpuArchitectureFromPE())
                // A universal Mach-O binary can report several architectures, and it is copied
                // into each matching machine directory.
                OperatingSystems.macOS -> tmpFile.cpuArchitecturesFromMachO()
                OperatingSystems.Linux -> setOf(tmpFile.cpuArchitectureFromELF())
                else -> {
                    PrintUtils.printWarning("Stripping ${entry.name} from JAR because the format isn't recognized.")
                    return
                }
            }
            // This only rejects a lone UNKNOWN architecture. A fat binary that has one unknown
            // slice among known ones still loops below.
            if (cpuArchs.singleOrNull() == CPUArchitectures.UNKNOWN) {
                val msg = "${entry.name}: Unrecognized CPU architecture"
                if (guessedOS == OperatingSystems.Linux) {
                    // On Linux this is only logged, not shown as a warning.
                    Logger.debug { msg }
                    return
                } else {
                    PrintUtils.printWarning(msg)
                    return
                }
            }

            for (cpuArch in cpuArchs) {
                val machine = Machine.of(guessedOS, cpuArch)
                Logger.debug { "Copying ${entry.name} to the native library directory for $machine" }
                copyToMachineDir(cacheEntry, machine, tmpFile, entry.name)
            }
        } finally {
            // The temporary copy is removed on every path, including the early returns above.
            tmpFile.deleteIfExists()
        }
    }

    private fun extract(
        cacheEntry: Path,
        sourceZip: ZipFile,
        entry: ZipArchiveEntry
    ): Path {
        // The random prefix keeps two JARs that contain the same library name from colliding while
        // they extract in parallel.
        val randomId = Random.nextULong().toString()
        val tmpFile = cacheEntry.resolve("tmp-$randomId-${Paths.get(entry.name).fileName}")
        tmpFile.outputStream().use { outputStream ->
            sourceZip.getInputStream(entry).use { inputStream ->
                inputStream.transferTo(outputStream)
            }
        }
        return tmpFile
    }

    private fun copyToMachineDir(
        cacheEntry: Path,
        machineWithArch: Machine,
        tmpFile: Path,
        name: String
    ) {
        val machineDir = nativeLibsDir(cacheEntry) / machineWithArch.toString()
        machineDir.createDirectories()
        // Only the last path segment is kept, so "linux/x64/libfoo.so" lands as "libfoo.so" in the
        // machine directory.
        val targetFile = machineDir.resolve(name.split('/').last())

        // Don't overwrite a native library of the same name that was already extracted.
        if (targetFile.exists()) {
            PrintUtils.warnOnce("JARs appear to contain duplicate native libraries for $machineWithArch for ${targetFile.name}")
        } else try {
            tmpFile.copyTo(targetFile)
        } catch (e: java.nio.file.FileAlreadyExistsException) {
            // A JAR repacked in parallel copied the same library between the check and the copy.
            PrintUtils.warnOnce("JARs appear to contain duplicate native libraries for $machineWithArch for ${targetFile.name}")
        }
    }

    private fun ZipArchiveEntry.guessOSFromName(): OperatingSystem? {
        val name = this.name.lowercase()
        return when {
            name.endsWith(".dll") -> OperatingSystems.Windows
            name.endsWith(".dylib") || name.endsWith(".jnilib") -> OperatingSystems.macOS
            ".so." in name || name.endsWith(".so") -> OperatingSystems.Linux
            else -> null
        }
    }

    private fun ZipArchiveEntry.createCanonicalEntry(): ZipArchiveEntry {
        val res = ZipArchiveEntry(name)
        // Timestamps are pinned to the epoch so that two runs over the same input write identical
        // bytes whatever the file times were.
        res.setLastModifiedTime(FileTime.fromMillis(0))
        res.setCreationTime(FileTime.fromMillis(0))
        // Zip entries carry no Unix mode of their own, so every entry is reset to a regular file
        // with rw-r--r-- (0100644). A symlink keeps its link type bits (0120000) on top of that.
        res.unixMode = "100644".toInt(8)
        if (isUnixSymlink)
            res.unixMode = res.unixMode or "120000".toInt(8)
        else
            res.externalAttributes = res.externalAttributes or 0x8000_0000L
        // Method, sizes and CRC are copied so the entry can be written with addRawArchiveEntry,
        // which takes the compressed bytes as they are. Those fields must match the raw stream
        // exactly.
        res.method = method
        res.size = size
        res.compressedSize = compressedSize
        res.crc = crc
        return res
    }

    private fun processJars(jars: List<Path>, cacheEntry: Path, process: (sourceZip: ZipFile, zipOutput: ZipArchiveOutputStream, jarPath: Path) -> Unit) {
        jars.parallelForEachWithProgress(progressTracker, "Repacking JARs") { jar ->
            check(!jar.isAbsolute)
            Logger.trace { "Repacking JAR $jar" }
            val newJarPath = cacheEntry.resolve(jar)
            // Each output JAR is written exactly once, so a second input that maps to the same
            // path fails the build instead of overwriting the first.
            check(!newJarPath.exists())
            Files.createDirectories(newJarPath.parent)
            ZipArchiveOutputStream(newJarPath).use { zipOutput ->
                val inFile = baseInputs.result.resolve(jar)
                Files.newByteChannel(inFile).use { inChan ->
                    ZipFile(inChan).use { sourceZip ->
                        process(sourceZip, zipOutput, jar)
                    }
                }
            }
        }
    }

    // Sort the files before the directories, then each alphabetically.
    private fun ZipFile.sortZipEntries() = entries.toList().sortedWith { a, b ->
        val dirComparison = a.isDirectory.compareTo(b.isDirectory)
        if (dirComparison != 0) dirComparison else a.name.compareTo(b.name)
    }
}
