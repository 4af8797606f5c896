package hydraulic.conveyor.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.models.Icon
import hydraulic.types.progress.Progress

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

/**
 * What a Debian version string may look like: if there's a dash it separates the version from the revision, and both
 * consist of a digit then digits, letters and `. + ~`.
 */
val linuxVersionRegex = Regex("[0-9][A-Za-z0-9.+~]*(-[0-9][A-Za-z0-9.+~]*)?")

/** Debian's name for [cpu]'s architecture, as used in package file names, control files and archive indexes. */
fun debianArchitecture(cpu: CPUArchitecture): String = when (cpu) {
    CPUArchitectures.AMD64 -> "amd64"
    CPUArchitectures.AARCH64 -> "arm64"
    CPUArchitectures.X86 -> "i386"
    else -> throw IllegalArgumentException("No Debian architecture for $cpu")
}

/**
 * Lays out the contents of a .deb: the package filesystem (from [LinuxPackageContentsBuilder]), an apt source and
 * keyring for the app's own repository, and the `DEBIAN` directory with the control file and maintainer scripts.
 * Dependencies are found by mapping the shared libraries the ELF files need to packages through [debianIndex].
 */
class DebianPackageContentsBuilder(
    private val outDir: Path,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    inputAppDir: Path,
    private val progressTracker: Progress.Consumer,
    private val cpu: CPUArchitecture,
    private val debianIndex: DebianIndexAccess,
    icons: List<Icon>
) : LinuxPackageContentsBuilder(config, inputAppDir, icons) {
    /** The control paragraph, ending with a newline. Set by [build]. */
    lateinit var controlFile: String
        private set

    /**
     * Order matters. The apt source is written before sizing, so it counts in Installed-Size.
     * DEBIAN is created after sizing, so the control file and scripts don't.
     */
    override fun build(fsRoot: Path): Map<String, String?> {
        val facts = super.build(fsRoot)
        writeAptSource(fsRoot)
        val depends = findPackageDependencies(fsRoot)
        // Installed-Size is in KiB and counts regular files only; symlinks are neither followed
        // nor counted. 2048 bytes gives 3, and an empty tree gives 1, never 0.
        val installedSizeKB = Files.walk(fsRoot).use { s -> s.filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.mapToLong { it.fileSize() }.sum() } / 1024 + 1

        val debian = fsRoot.resolve("DEBIAN").createDirectories()
        controlFile = renderControlFile(depends, installedSizeKB)
        debian.resolve("control").writeText(controlFile)
        // dpkg-deb refuses maintainer scripts that aren't executable. So scripts get rwxr-xr-x,
        // while control stays rw-r--r--.
        setMode(debian.resolve("control"), "rw-r--r--")
        for ((name, script) in maintainerScripts(facts)) {
            val path = debian.resolve(name)
            path.writeText(script)
            setMode(path, "rwxr-xr-x")
        }
        Logger.debug { "Debian control file for $outDir:\n$controlFile" }
        return facts
    }

    private fun setMode(path: Path, mode: String) {
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(mode))
    }

    private fun renderControlFile(depends: List<String>, installedSizeKB: Long): String {
        val maintainer = "${config.vendor ?: config.longFsname} <${config.linux.contactEmail}>"
        val fields = listOfNotNull(
            // Debian package names are lower case; the long fsname may carry the vendor's capitals.
            "Package" to config.longFsname.lowercase(),
            "Version" to config.versionString,
            "Architecture" to debianArchitecture(cpu),
            "Maintainer" to maintainer,
            "Installed-Size" to installedSizeKB.toString(),
            if (depends.isNotEmpty()) "Depends" to depends.joinToString(", ") else null,
            "Section" to "misc",
            "Priority" to "optional",
            "Description" to config.longFsname,
        )
        // Each field becomes "Key: value\n", so the paragraph ends with a newline. Depends is left
        // out entirely when no package was found.
        return fields.joinToString("") { (k, v) -> "$k: $v\n" }
    }

    /** Points apt at the site's flat repository, trusting the key that signs it. */
    private fun writeAptSource(fsRoot: Path) {
        // Keyring and list are named after the long fsname, so several apps' files don't overwrite
        // each other.
        val keyring = fsRoot.resolve("etc/apt/trusted.gpg.d/${config.longFsname}.asc")
        keyring.parent.createDirectories()
        keyring.writeText(config.pgpSigner.publicKeyText)
        val sources = fsRoot.resolve("etc/apt/sources.list.d/${config.longFsname}.list")
        sources.parent.createDirectories()
        // "./" is apt's flat repository form: the index sits at the base URL itself, with no dists
        // tree.
        sources.writeText("deb ${config.repoBaseURL} ./\n")
    }

    /**
     * The packages holding the shared libraries the package's ELF files need, sorted. A library the index doesn't
     * know is reported and left out.
     */
    private fun findPackageDependencies(fsRoot: Path): List<String> {
        val libraries = findDSODependencies(progressTracker, fsRoot).map { it.dependsOn }.toSortedSet()
        if (libraries.isEmpty()) return emptyList()
        // The leading slash makes a name match only a whole path component, so "/libz.so.1"
        // doesn't match "usr/lib/mylibz.so.1".
        val found = debianIndex.scan(libraries.map { "/$it" }.toSet(), progressTracker)
        val triplet = when (cpu) {
            CPUArchitectures.AMD64 -> "x86_64-linux-gnu"
            CPUArchitectures.AARCH64 -> "aarch64-linux-gnu"
            else -> "i386-linux-gnu"
        }
        val packages = sortedSetOf<String>()
        for (library in libraries) {
            // Prefer the copy in the architecture's own library directory over e.g. lib32 copies.
            val candidates = found.entries.filter { it.key.endsWith("/$library") }
                .sortedWith(compareBy({ "/$triplet/" !in it.key }, { it.key.length }, { it.key }))
            // The sort breaks ties by shorter path, then by text, so the choice doesn't depend on
            // scan order.
            val entry = candidates.firstOrNull()
            if (entry == null) {
                PrintUtils.printWarning("No Debian package provides $library, it won't be a dependency of the package.")
                continue
            }
            // Only the first package listed for the path is used, minus its section: "libs/zlib1g"
            // gives "zlib1g". The sorted set drops repeats when several libraries share a package.
            packages += entry.value.first().substringAfterLast('/')
        }
        return packages.toList()
    }

    private fun maintainerScripts(facts: Map<String, String?>): Map<String, String> {
        val services = facts["SERVICE_NAMES"]
        val nginx = facts["NGINX_CONFIG_FILE"]
        val apache = facts["APACHE_CONFIG_FILE"]?.let { Path.of(it).name.removeSuffix(".conf") }
        val postinst = buildString {
            if (services != null) {
                // The scripts run under set -e, so "|| true" keeps a failing systemctl or a2ensite
                // from aborting the script.
                appendLine("systemctl daemon-reload || true")
                appendLine("systemctl enable $services || true")
                appendLine("systemctl restart $services || true")
            }
            if (nginx != null)
                appendLine("systemctl reload nginx || true")
            if (apache != null) {
                appendLine("a2ensite $apache || true")
                appendLine("systemctl reload apache2 || true")
            }
        }
        val prerm = buildString {
            if (services != null) {
                // Kotlin leaves "$1" as written, since a template name can't start with a digit.
                // dpkg passes "remove" only on real removal, so an upgrade leaves services
                // enabled.
                appendLine("if [ \"$1\" = remove ]; then")
                appendLine("    systemctl disable --now $services || true")
                appendLine("fi")
            }
            if (apache != null) {
                appendLine("if [ \"$1\" = remove ]; then")
                appendLine("    a2dissite $apache || true")
                appendLine("fi")
            }
        }
        val postrm = buildString {
            if (services != null)
                appendLine("systemctl daemon-reload || true")
            if (nginx != null)
                appendLine("systemctl reload nginx || true")
            if (apache != null)
                appendLine("systemctl reload apache2 || true")
        }
        // Scripts with no commands aren't written at all. The rest get a shebang and set -e.
        return mapOf("postinst" to postinst, "prerm" to prerm, "postrm" to postrm)
            .filterValues { it.isNotEmpty() }
            .mapValues { "#!/bin/sh\nset -e\n" + it.value }
    }
}
