/*
 * Lays out a Linux package's file tree under a root directory and gathers facts about it for later
 * packaging steps. build hard-links the app's files into the install path, removes ELF binaries
 * not meant for Linux, marks bin entries executable, writes desktop, systemd and web server files,
 * and makes symlinks. It then clears group write across the tree and returns the facts map.
 * Absolute config paths such as prefix and installPath are joined relative to the shell's working
 * directory, so their leading slash is checked and stripped once in lazy fields.
 * findDSODependencies separately walks a tree for Linux ELF files and lists the shared libraries
 * they need that the package doesn't ship itself.
 */
package hydraulic.conveyor.linux

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.PGPClearSigner
import hydraulic.factory.utils.native_.unixFlavorFromELF
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import java.net.URI
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import net.fornwall.jelf.ElfFile
import org.tinylog.kotlin.Logger

/**
 * Builds the contents of a Linux package in a directory tree: the app files, desktop metadata, systemd units,
 * web server configs and requested symlinks.
 */
open class LinuxPackageContentsBuilder(
    protected val config: ConfigAccess,
    private val files: Path,
    private val icons: List<Icon>
) {
    /**
     * Settings the builder reads; prefix and installPath must start with '/' because the lazy
     * fields below check for that character and strip it.
     */
    interface ConfigAccess {
        val prefix: String
        val installPath: String
        val longFsname: String
        val longFsnameDir: String
        val vendor: String?
        val version: String
        val revision: Int
        val linux: LinuxConfig
        val http: HTTPServerConfig?
        val repoBaseURL: URI
        val compressionLevel: AppConfig.CompressionLevel
        val pgpSigner: PGPClearSigner

        /**
         * Verifies the version string for Linux packaging concerns and throws [UserError] when invalid values are present.
         *
         * @return the version, with the revision appended after a dash if it is positive, or throws.
         */
        val versionString: String
            get() {
                // For example, version "1.2" with revision 3 gives "1.2-3", while revision 0 or
                // below gives plain "1.2".
                val versionString = if (revision > 0) "$version-$revision" else version
                // The check runs on every read of the property, so every caller gets the error,
                // not only the first.
                if (!isVersionStringOK(versionString))
                    throw UserError(
                        """
                        Linux package version `$versionString` is invalid. Version strings must obey these rules:
                        
                        • If there's a dash, that separates the version from the optional revision.
                        • Both version and revision may consist of a digit then digits, letters and . + ~ 
                    """.trimIndent()
                    )

                return versionString
            }
    }

    /**
     * check throws if the first character isn't '/', and it[0] throws on an empty string; dropping
     * the slash turns "/usr" into "usr" so it can be joined under dir().
     */
    protected val prefix by lazy { config.prefix.also { check(it[0] == '/') }.drop(1) }

    protected val installPath by lazy { config.installPath.also { check(it[0] == '/') }.drop(1) }

    /**
     * Location of the link made when the conf directory is relocated, relative to the working
     * directory.
     */
    private val etcPathRelative by lazy { "etc/" + config.longFsnameDir }

    protected val nginxDir by lazy { nginxConfDir() }

    private val apacheDir by lazy { apacheSitesDir() }

    /**
     * The returned map has the keys SERVICE_NAMES, NGINX_CONFIG_FILE and APACHE_CONFIG_FILE; each
     * value is null when that feature isn't configured.
     */
    open fun build(fsRoot: Path) : Map<String, String?> = Shell(fsRoot).use { shell ->
        val appPath = with(shell) { dir() / fsRoot / installPath }
        val appDir = Files.createDirectories(appPath)
        shell.hardLink(files, appDir)
        deleteNonLinuxFiles(appDir)
        shell.markBinariesAsExecutable(appDir)
        shell.maybeCreateDesktopMetadata()

        val facts: MutableMap<String, String?> = HashMap()
        facts["SERVICE_NAMES"] = shell.createServiceUnits()
        facts["NGINX_CONFIG_FILE"] = shell.createNginxConfig()
        facts["APACHE_CONFIG_FILE"] = shell.createApacheConfig()
        shell.createSymLinks()

        // Don't follow symlinks from here on.
        shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
        Logger.debug { "Linux package contents built" }
        // Wipe group write permission across the tree.
        shell.chmod(".", "g-w", "g-w")
        return facts
    }

    /**
     * Returns ELF for an ELF whose flavor reads "linux", SCRIPT for a file starting with "#!", and
     * otherwise null; an ELF for another flavor falls through to the shebang test and fails it,
     * because ELF files begin with a different magic.
     */
    private fun isExecutableOnLinux(path: Path): LinuxExecutable? =
        when {
            !Files.isRegularFile(path) -> null
            isELF(path) && path.unixFlavorFromELF() == "linux" -> LinuxExecutable.ELF
            else -> {
                // Only the first two bytes are read; readNBytes returns fewer for a shorter file,
                // such as an empty one.
                val bytes = Files.newInputStream(path).use { input ->
                    input.readNBytes(2)
                }
                if (bytes.size < 2) null // Too short to hold a shebang
                else if (bytes[0] == '#'.code.toByte() && bytes[1] == '!'.code.toByte())
                    LinuxExecutable.SCRIPT
                else null
            }
        }

    /**
     * probeContentType depends on the installed file type detectors and may return null, in which
     * case the file isn't treated as ELF.
     */
    private fun isELF(path: Path) = Files.isRegularFile(path) && Files.probeContentType(path) == "application/x-elf"

    private fun Shell.markBinariesAsExecutable(appPath: Path) {
        // Apps without a bin directory are left as they are; otherwise every entry ls returns gets
        // +x.
        if (Files.notExists(path("$appPath/bin")))
            return
        ls("$appPath/bin").forEach {
            chmod(it, "+x", "")
        }
    }

    /**
     * Removes ELF files that aren't classed as Linux ELF, such as binaries for other Unix flavors;
     * scripts and non-ELF files stay.
     */
    private fun deleteNonLinuxFiles(dir: Path) {
        Files.walk(dir).use { stream ->
            stream.filter {
                isELF(it) && isExecutableOnLinux(it) == null
            }.forEach {
                Logger.debug("Deleting ELF file ${it.fileName} because it is not intended for Linux")
                Files.delete(it)
            }
        }
    }

    private fun Shell.maybeCreateDesktopMetadata() {
        // Desktop file, icons and AppStream metadata are all skipped when no icons are given, even
        // if desktopFile and appstream are set.
        if (icons.isEmpty())
            return
        write(dir() / prefix / "share" / "applications" / config.linux.desktopFile.fileName,
              config.linux.desktopFile.content.trimIndent())
        for (icon in icons) {
            // An icon of size 256 gives "256x256" and is copied to
            // share/icons/hicolor/256x256/apps/<longFsname>.png under the prefix; two icons of one
            // size target the same path.
            val size = "${icon.size}x${icon.size}"
            cp(icon.path, "${dir()}/$prefix/share/icons/hicolor/$size/apps/${config.longFsname}.png")
        }
        write("${dir()}/$prefix/share/metainfo/${config.linux.appstream.fileName}",
              config.linux.appstream.content)
    }

    private fun Shell.createNginxConfig(): String? {
        // Returns null both when no nginx config is set and when the port is 0; the fact holds
        // only the file name, e.g. "<longFsname>.conf".
        val nginxConfig = config.http?.nginx ?: return null
        if (config.http?.port == 0) return null
        return write(dir() / nginxDir / "${config.longFsname}.conf", nginxConfig.trimIndent()).fileName.toString()
    }

    private fun Shell.createApacheConfig(): String? {
        val apacheConfig = config.http?.apache ?: return null
        if (config.http?.port == 0) return null
        // Unlike the nginx fact, this holds the string form of the whole path that write returns.
        return write(dir() / apacheDir / "${config.longFsname}.conf", apacheConfig.trimIndent()).toString()
    }

    private fun Shell.createServiceUnits(): String? {
        // Services "a.service" and "b.service" give "a.service b.service"; with none, the fact is
        // null.
        if (config.linux.services.isEmpty())
            return null
        val systemdDir = dir() / prefix / "lib/systemd/system"
        val names = mutableListOf<String>()
        config.linux.services.forEach {
            names.add(it.fileName)
            write(systemdDir / it.fileName, it.content.trimIndent())
        }
        return names.joinToString(" ")
    }

    /**
     * Conf relocation runs first, so a requested symlink at the same spot as the conf link finds
     * it existing and replaces it after a warning.
     */
    protected open fun Shell.createSymLinks() {
        maybeRelocateConf()
        addExtraRequestedSymlinks()
    }

    private fun Shell.addExtraRequestedSymlinks() {
        // Each entry pairs the link location (to) with its target (from); entries with a blank
        // target are skipped.
        config.linux.symlinks.forEach { (to, from) ->
            if (from.isBlank()) return@forEach
            try {
                // "/usr/bin/app" becomes dir()/usr/bin/app, while "bin/app" becomes
                // dir()/installPath/bin/app.
                val toPath = if (to.startsWith('/')) dir() / to.drop(1) else dir() / installPath / to
                if (toPath.exists()) {
                    PrintUtils.printWarning("An entry for the symlink $to already exists in the working directory, deleting.")
                    rm(toPath)
                }
                toPath.parent.createDirectories()
                var targetPath = from
                // On Windows a target starting with '/' isn't absolute, so give it a drive letter.
                if (targetPath.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows())
                    targetPath = "c:\\" + targetPath.replace('/', '\\')
                Logger.debug { "Creating symlink $toPath -> $targetPath" }
                toPath.createSymbolicLinkPointingTo(Paths.get(targetPath))
            } catch (e: FileAlreadyExistsException) {
                // exists() follows links, so a dangling symlink already at toPath isn't deleted
                // above, and creating the link then fails here.
                throw UserError("A requested symlink name already exists in one of the inputs: $to")
            }
        }
    }

    private fun Shell.maybeRelocateConf() {
        // A null confDir means no relocation.
        val confDir = config.linux.confDir ?: return
        // Skip if the input package doesn't have the configured directory.
        val target = dir() / installPath / confDir
        if (!Files.isDirectory(target)) return
        val link = dir() / etcPathRelative
        link.parent.createDirectories()
        // The slash stripped from installPath is put back so the link target is absolute on the
        // installed system, making /etc/<longFsnameDir> resolve into the app's conf directory.
        val targetPath = Paths.get("/$installPath/$confDir")
        link.createSymbolicLinkPointingTo(targetPath)
    }

    /**
     * library is the file name of an ELF file; dependsOn is one library name it needs.
     */
    protected class Dependency(val library: String, val dependsOn: String)

    /**
     * Returns an empty set when the tree holds no Linux ELF files.
     */
    protected fun findDSODependencies(tracker: Progress.Consumer, fsRoot: Path): Set<Dependency>
        = findELFFiles(fsRoot).also {
            Logger.debug { "Found ELF files: ${it.joinToString()}" }
        }.let { elfFiles ->
            return readLibraryDependencies(elfFiles, tracker)
        }

    /**
     * The filter runs in parallel; toSet removes any repeated paths.
     */
    private fun findELFFiles(fsRoot: Path): Set<Path> = Files.walk(fsRoot).use { stream ->
        stream
            .parallel()
            .filter { isExecutableOnLinux(it) == LinuxExecutable.ELF }
            // Files.walk streams are lazy so we fully drain it here.
            .toList()
            .toSet()
    }

    private fun readLibraryDependencies(elfFiles: Set<Path>, tracker: Progress.Consumer): Set<Dependency>
        = if (elfFiles.isEmpty()) emptySet() else {
        // Libraries shipped inside the package don't need to come from distro packages, so collect their names to
        // filter them out.
        val inPackage = elfFiles.map { it.fileName.toString() }.toSet()
        // The progress total is the number of ELF files, not of libraries.
        val reporter = ProgressEmitter(ProgressReport("Reading ELF library dependencies", elfFiles.size), tracker)
        reporter.use {
            // Files whose machine code getLinuxCPUArch doesn't know contribute no dependencies.
            elfFiles.parallelStream().flatMap { elfPath ->
                Files.newInputStream(elfPath).use { ElfFile.from(it) }.let { elfFile ->
                    if (getLinuxCPUArch(elfFile) == null) emptyList<Dependency>().stream()
                    else {
                        elfFile.dynamicSection.neededLibraries.let { neededLibs ->
                            val deps = neededLibs.filter { inPackage.none { internal -> internal.startsWith(it) } }
                            Logger.debug("${elfPath.fileName} needs ${deps.joinToString()}")
                            deps.map { dependsOnPath ->
                                Dependency(elfPath.fileName.toString(), dependsOnPath)
                            }.stream()
                        }
                    }
                }.also { reporter.increment() }  // One step per file, however many libraries it needs.
            }
                .toList()
                .toSet()
        }
    }

    /**
     * Maps the ELF machine code to an architecture name; only whether the result is null is used
     * here.
     */
    private fun getLinuxCPUArch(elfFile: ElfFile): String? {
        return when (elfFile.e_machine.toInt()) {
            ElfFile.ARCH_i386 -> "i386"
            ElfFile.ARCH_ARM -> "arm"
            ElfFile.ARCH_X86_64 -> "amd64"
            ElfFile.ARCH_AARCH64 -> "arm64"
            else -> {
                Logger.debug { "Unknown ELF architecture code: ${elfFile.e_machine}" }
                null
            }
        }
    }

    // Debian's layout: nginx loads conf.d by itself, Apache sites are enabled with a2ensite.
    private fun nginxConfDir(): String = "etc/nginx/conf.d"

    private fun apacheSitesDir(): String = "etc/apache2/sites-available"

    /**
     * Separates ELF binaries from "#!" scripts, since only ELF files are scanned for library
     * dependencies.
     */
    private enum class LinuxExecutable {
        ELF, SCRIPT
    }

    companion object {
        /**
         * "0", "0.0" and "0.0.0" fail the first test; "0.0-1" splits into "0" and "0-1", so it
         * passes and goes on to the regex, which must match the whole string.
         */
        internal fun isVersionStringOK(versionString: String): Boolean {
            // It must not be all zeros.
            if (versionString.split(".").all { it == "0" }) return false
            return linuxVersionRegex.matchEntire(versionString) != null
        }
    }
}
