/*
 * Downloads and unpacks a JDK for the current host's OS and CPU, at the Java feature version of
 * the JDK detected by JDKInputsTask, and caches the result. build() refuses to run without a
 * detected JDK. downloadAdoptOpenJDK then fetches the GA build URL, falls back to the EA URL on a
 * 404, unzips the single downloaded archive into the shell's directory and deletes the archive.
 * loadFrom later turns the cache entry into a JDK. The cache key embeds both URLs, so a change of
 * version, host or base URL gives a new entry.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.Shell.HttpException
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds an appropriate JVM archive through the AdoptOpenJDK API and downloads it.
 */
@MachineScope
class LinkerJDKTask(
    build: ConveyorBuild,
    private val jdkInputs: JDKInputsTask
) : CachedBuildTask<JDK>(build, 2) {

    /**
     * Lazy, so the version is read on first use; the !! throws if no JDK was detected, which is
     * why cacheKey and build check detectedJDK before anything reaches ver.
     */
    private val ver: Int by lazy { jdkInputs.detectedJDK!!.javaVersion.feature() } // assume case of null was handled earlier

    override val usesNetwork: Boolean get() = true

    /**
     * A getter, so Machine.current() is called again on each access rather than stored.
     */
    private val machine get() = Machine.current()

    /**
     * Maps the host CPU to the architecture path segment of the download URL; any other CPU throws
     * as soon as a URL or the cache key is first computed.
     */
    private val arch: String get() =
        when (machine.cpu) {
            CPUArchitectures.AMD64 -> "x64"
            CPUArchitectures.AARCH64 -> "aarch64"
            CPUArchitectures.X86 -> "x86"
            else -> throw IllegalStateException("Unsupported CPU architecture ${machine.cpu.displayName}")
    }

    /**
     * For version 17 on an x64 host, url("ga") is baseURL followed by 17/ga/<os
     * identifier>/x64/jdk/hotspot/normal/adoptopenjdk.
     */
    private fun url(eaOrGA: String) = "$baseURL$ver/$eaOrGA/" +
            "${machine.os.identifier}/$arch/jdk/hotspot/normal/adoptopenjdk"

    private val ga get() = url("ga")
    private val ea get() = url("ea")

    /**
     * With no detected JDK the fixed string is returned without touching ver, so computing the key
     * cannot trip the !! in ver.
     */
    override val cacheKey: String get() =
        if (jdkInputs.detectedJDK != null)
            """
                Download Java $ver for host machine ${Machine.current()} from Adoptium API:
                General Availability: $ga
                Early Access: $ea
            """.trimIndent()
        else
            "Unavailable due to bad JVM inputs."

    override val displayName: String get() =
        "JLink for ${machine.os}"

    /**
     * A JDKInputsTask dependency is summarised only by its Java feature version.
     */
    override fun summarizeDependency(dependency: Summarizable) =
        when (dependency) {
            is JDKInputsTask -> dependency.detectedJDK?.let { "Java major version ${it.javaVersion.feature()}" } ?: "<no detected JDK>"
            else -> super.summarizeDependency(dependency)
        }

    override fun build(shell: Shell) {
        if (jdkInputs.detectedJDK == null)
            throw UserError("No JDK could be detected in the resolved JVM inputs.")
        else
            downloadAdoptOpenJDK(shell)
    }

    /**
     * Detection is first tried on the entry itself; if that throws, the entry is assumed to hold
     * one top-level directory and detection runs inside it.
     */
    override fun loadFrom(cacheEntry: Path): JDK {
        return runCatching {
            JDK.detect(cacheEntry)
        }.getOrElse {
            // Strip top-level directory from JDK in archive.
            JDK.detect(cacheEntry.getSingleEntry())
        }
    }
    
    private fun downloadAdoptOpenJDK(shell: Shell) {
        val tracker = shell.progressTracker
        // The tracker is read first so the wrapper forwards to the previous tracker; each progress
        // message loses its last space-separated word before being passed on.
        shell.trackProgressWith { progress: Progress ->
            tracker.accept(progress.immutableReport().withMessage(progress.message?.substringBeforeLast(" ")))
        }

        // The outer catch turns any HTTP failure into a UserError with the status code, whether it
        // is a non-404 GA error or an EA error.
        try {
            try {
                shell.wget(ga)
            } catch (e: HttpException) {
                // Fall back to an early access build only when no GA release exists.
                if (e.statusCode == 404)
                    shell.wget(ea)
                else
                    throw e
            }
        } catch (e: HttpException) {
            throw UserError("Could not locate a linker JDK for Java $ver - is this a valid major version? [${e.statusCode}]")
        }

        val zipFile = try {
            // The download must leave exactly one file in the working directory; single() throws
            // on zero or several, and the error lists what was found.
            shell.ls().single()
        } catch (e: Exception) {
            throw IllegalStateException("The downloaded AdoptOpenJDK archive doesn't seem to follow the expected format. Found:\n" + shell.ls().bulletedList())
        }
        // Set before unzip so the archive's top directory is stripped and the JDK lands directly
        // in the task directory.
        shell.extractOptions.skipSingleRoot = true
        shell.unzip(zipFile, shell.dir())

        // Removing the archive leaves only the extracted JDK in the cache entry.
        Files.delete(zipFile)
    }

    companion object {
        /** The AdoptOpenJDK API's downloads, unless the system property `hydraulic.conveyor.jvm.linker-jdk-url` names another. */
        private val baseURL: String
            get() = System.getProperty("hydraulic.conveyor.jvm.linker-jdk-url") ?: "https://api.adoptopenjdk.net/v3/binary/latest/"
    }
}
