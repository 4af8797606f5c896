/*
 * Builds an installable DEB for one Linux machine. DebianPackageContentsBuilder lays out a package
 * tree from the Linux app task's output, the focal Contents index and the fetched Linux icons.
 * compressToFinalDEB then packs the tree's DEBIAN directory into a control tarball and the rest
 * into a data tarball, and joins them with a debian-binary member into an ar archive. The finished
 * file sits in the task's output directory under debFileName, which is also where result points.
 * Intermediate directories and tarballs are deleted once they have been packed.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.DebianPackageContentsBuilder
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.linux.debianArchitecture
import hydraulic.conveyor.tasks.FetchIconsTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.progress.ProgressReport
import hydraulic.progress.indeterminate
import hydraulic.shell.Shell

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger

/** Builds an installable DEB file. */
@LinuxScope
class DebianPackageTask(
    build: ConveyorBuild,
    private val linuxAppTask: LinuxAppTask,
    val machine: LinuxMachine,
    val config: LinuxPackageContentsBuilder.ConfigAccess,
    appConfig: AppConfig
) : CachedTreeTask(build, 2) {
    /**
     * AARCH64 machines read the Contents index from Ubuntu's ports archive and every other CPU
     * reads it from the main archive, always for the focal release.
     */
    private val distro = DebianIndexesTask.Distribution(
        if (machine.cpu == CPUArchitectures.AARCH64) DebianIndexesTask.UBUNTU_PORTS else DebianIndexesTask.UBUNTU_ARCHIVE,
        dist = "focal", arch = machine.cpu
    )
    private val debianIndexesTask = DebianIndexesTask(build, distro)
    private val fetchLinuxIconsTask = FetchIconsTask(build, appConfig, "linux")

    override val progressReportBase: ProgressReport? = null

    /**
     * Only config's string form distinguishes cached results, so inputs count toward reuse only as
     * far as they appear in it.
     */
    override val cacheKey: String get() = config.toString()

    private val debFileName: String = run {
        // For example, longFsname "app", version "1.2" and Debian architecture "amd64" give
        // "app_1.2_amd64.deb" with glibc, and "app_1.2_amd64_muslc.deb" with any other C library.
        val muslc = if (machine.cLibrary == CLibraries.GLIBC) "" else "_muslc"
        "${config.longFsname}_${config.versionString}_${debianArchitecture(machine.cpu)}${muslc}.deb"
    }

    override fun build(shell: Shell) {
        with(shell) {
            // Create the package directory and build the filesystem layout etc for the DEB.
            val packagedir = Files.createDirectories(dir() / "package")

            val builder = DebianPackageContentsBuilder(
                outDir = packagedir,
                config,
                inputAppDir = linuxAppTask.result,
                this@DebianPackageTask.progressTracker,
                machine.cpu,
                debianIndexesTask.result,
                fetchLinuxIconsTask.resolved
            )
            // compressToFinalDEB relies on this having produced a DEBIAN subdirectory inside
            // packagedir.
            builder.build(packagedir)

            // Tar it up and compress it to final DEB format.
            val finalDEB = compressToFinalDEB(packagedir, debFileName)
            Logger.debug { "Created $finalDEB" }

            // Stores the builder's control file as the DEB's "control" extended attribute.
            shell.xattr(finalDEB, "control", builder.controlFile)
        }
    }

    /**
     * compressToFinalDEB writes the DEB into the task directory, so resolving the name here
     * matches that location.
     */
    override val result: Path get() = super.result.resolve(debFileName)

    private fun compressToFinalDEB(directory: Path, debName: String): Path {
        val shell = shell()
        with(shell) {
            shell.cd(directory)

            // Only the tarball suffix varies: NONE gives control.tar, LOW and MEDIUM give
            // control.tar.gz, and HIGH gives control.tar.xz.
            val compression = when (config.compressionLevel) {
                AppConfig.CompressionLevel.NONE -> ""
                AppConfig.CompressionLevel.LOW -> ".gz"
                AppConfig.CompressionLevel.MEDIUM -> ".gz"
                AppConfig.CompressionLevel.HIGH -> ".xz"
            }
            val controlTarName = "control.tar$compression"
            val dataTarName = "data.tar$compression"

            // Root ownership and a fixed mtime keep the tarball contents independent of the
            // building user and of the build time.
            shell.tarOptions.userID = 0L
            shell.tarOptions.groupID = 0L
            shell.tarOptions.mtime = Instant.parse("2010-01-01T00:01:00.00Z")

            // packagedir is dir()/package, so this returns to dir(), where the tarballs and the
            // DEB are created by relative name.
            shell.cd("..")
            shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            Logger.debug { "Removing group write permission in $directory" }
            shell.chmod(directory, "g-w", "g-w")
            Logger.debug { "Packing $directory from ${dir()}" }
            debugTimed("Creating control tarball from $directory/DEBIAN") {
                shell.tar(directory / "DEBIAN", dir() / controlTarName)
            }
            // DEBIAN is removed before the data tarball is made, so control files appear only in
            // the control tarball.
            shell.rm(directory / "DEBIAN")
            debugTimed("Creating data tarball from $directory") {
                shell.tar(directory, dir() / dataTarName)
            }
            shell.rm(directory)

            indeterminate(shell.progressTracker, "Completing DEB") {
                // A DEB is an ar archive holding debian-binary followed by the control and data tarballs.
                ArArchiveOutputStream((dir() / debName).outputStream().buffered()).use { ar ->
                    fun make(name: String, length: Long) = ArArchiveEntry(name, length, 0, 0, 0b110_100_100, 0L)

                    fun transfer(name: String) {
                        // The entry length is read from the file on disk and must equal the number
                        // of bytes streamed after it.
                        ar.putArchiveEntry(make(name, shell.path(name).fileSize()))
                        (dir() / name).inputStream().buffered().use { it.transferTo(ar) }
                        ar.closeArchiveEntry()
                    }

                    // debian-binary comes first and holds exactly the four bytes "2.0\n". Every
                    // member gets mode 0644 with owner and group 0.
                    ar.putArchiveEntry(make("debian-binary", 4))
                    ar.write("2.0\n".toByteArray())
                    ar.closeArchiveEntry()
                    transfer(controlTarName)
                    transfer(dataTarName)
                }
            }
            // Once both tarballs are in the ar archive, only the DEB remains in the directory.
            shell.rm(controlTarName)
            shell.rm(dataTarName)

            return shell.path(debName)
        }
    }

    // Logs the start of a step and, whether or not it throws, how long it took.
    private inline fun <T> debugTimed(message: String, block: () -> T): T {
        val starting = "$message [starting]"
        org.tinylog.Logger.debug(Supplier { starting })
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            // The elapsed nanoTime is reported in whole milliseconds, truncated.
            val finished = "$message [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
            org.tinylog.Logger.debug(Supplier { finished })
        }
    }
}
