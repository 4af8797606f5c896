/*
 * Models a macOS .app or framework bundle on disk and builds the `_CodeSignature/CodeResources`
 * property list that seals its contents for code signing. Construction picks the content root,
 * reads `Info.plist` and resolves the main executable. `scanResults` then walks the content root
 * once to sort entries into nested bundles, Mach-O binaries and resources, each resource tagged
 * with a mode from the weighted rules in `CodeResources.conf`. `generateCodeResources` hashes
 * those resources and seals each nested bundle. Nested bundles must already carry cdhash and
 * common-name extended attributes, which the `codeDirectoryHashes` and `commonName` properties
 * read and write.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell

import java.nio.ByteBuffer
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitResult.CONTINUE
import java.nio.file.FileVisitResult.SKIP_SUBTREE
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Base64

import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.name
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText

import org.bouncycastle.util.encoders.Hex
import org.tinylog.kotlin.Logger

/** Contains information about a Mac framework or .app bundle. */
class MacBundle(val directory: Path, val type: Type) : Gettable, Path by directory {
    companion object {
        /**
         * Parsed once per class load. The whole config is reused as the fallback when the output
         * plist is rendered, so its top-level keys other than files and files2 appear in every
         * generated CodeResources.
         */
        private val rulesConfig: Config = ConfigFactory.parseResources("hydraulic/conveyor/mac/CodeResources.conf")
        /**
         * Each key of `rules2` is compiled as a regex and matched against bundle-relative paths
         * with forward slashes.
         */
        private val rules: Map<Regex, ConfigValue> = rulesConfig.getObject("rules2").map { Regex(it.key) to it.value }.toMap()

        /**
         * Parent directories, relative to the content root, whose direct child directories are
         * probed as nested bundles during the scan.
         */
        internal val locationsForNestedBundles = setOf(
            "Frameworks", "XPCServices", "PlugIns", "Helpers", "Library/LoginItems", "Library/LaunchServices"
        )

        /**
         * Versions/Current is tested first, so a directory that has both markers is treated as a
         * framework. Returns null when neither marker exists, without reading anything else.
         */
        fun fromOrNull(directory: Path): MacBundle? {
            val type = if (directory.resolve("Versions/Current").exists()) {
                Type.Framework
            } else if (directory.resolve("Contents/MacOS").exists()) {
                Type.App
            } else {
                return null
            }
            return MacBundle(directory, type)
        }

        /**
         * The path is made absolute before construction so that later `relativeTo` calls against
         * the content root compare paths of the same kind.
         */
        fun from(directory: Path): MacBundle {
            val absDir = directory.toAbsolutePath()
            return fromOrNull(absDir)
                    ?: throw IllegalArgumentException("Not a bundle: $directory")
        }
    }

    /**
     * `plistLocation` is relative to the bundle directory, not to the content root.
     */
    enum class Type(val plistLocation: String) {
        App("Contents/Info.plist"),
        Framework("Versions/Current/Resources/Info.plist")
    }

    /**
     * OMIT entries are never stored in `resources`. NESTED is only assigned to directories, and
     * SYMLINK is set directly by the scan rather than by any rule.
     */
    enum class FileMode { NORMAL, OPTIONAL, NESTED, OMIT, SYMLINK }
    /**
     * Inner class, so it reads the outer bundle's `contentRoot`, `bundleID`, `type` and `exe`. It
     * is only built through the lazy `scanResults`, after the bundle is fully initialised.
     */
    inner class ScanResults {
        /** Nested bundles beneath this one. */
        val nestedBundles: List<MacBundle>
        /** Original locations of Mach-O executables and dylibs. Symlinks are excluded. */
        val machOFiles: List<Path>
        /** Other resources, with how signing should treat them. Symlinks are mapped to SYMLINK. */
        val resources = HashMap<Path, FileMode>()

        init {
            Logger.debug("Scanning $directory ($bundleID)")
            val bundles = ArrayList<MacBundle>()
            val macBinaries = ArrayList<Path>()
            // Symbolic links are not followed (empty option set), so a symlinked directory reaches
            // `visitFile` as a link instead of being descended into.
            Files.walkFileTree(contentRoot, setOf<FileVisitOption>(), Integer.MAX_VALUE, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val pathWithinBundle = dir.relativeTo(contentRoot)
                    // The content root relativised against itself yields an empty path, whose
                    // string is blank.
                    if (pathWithinBundle.toString().isBlank())
                        return CONTINUE     // Skip the content root itself.

                    // Check for a nested bundle in specific directory locations.
                    if ((locationsForNestedBundles.contains(pathWithinBundle.parent?.getAsUNIX()) || pathWithinBundle.parent == null) && pathWithinBundle.name != "runtime") {
                        // Example: `Frameworks/Foo.framework` has parent `Frameworks`, which is in
                        // the set, so it is probed. A top-level directory has a null parent and is
                        // probed too, except one named `runtime`. A directory that turns out to be
                        // a bundle is recorded and its contents are not walked.
                        val bundle = MacBundle.fromOrNull(dir)
                        if (bundle != null) {
                            Logger.trace { "Found nested bundle $bundle" }
                            bundles.add(bundle)
                            return SKIP_SUBTREE
                        }
                    }

                    // Filter directories based on config.
                    val (path, mode) = applyRulesForPath(pathWithinBundle, dir)
                    // Skipping the subtree means nothing beneath an omitted directory is visited,
                    // whatever rules its children would match. Directories that are kept are not
                    // added to `resources` here.
                    if (mode == FileMode.OMIT) {
                        Logger.trace { "Omitting $path" }
                        return SKIP_SUBTREE
                    }

                    return CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val pathWithinBundle = file.relativeTo(contentRoot)

                    // Checked first, so a link is never hashed or probed for a Mach-O header. Its
                    // target is read later in `generateCodeResources`.
                    if (file.isSymbolicLink()) {
                        resources[pathWithinBundle] = FileMode.SYMLINK
                        return CONTINUE
                    }

                    // Record Mach-O binaries, identified by file extension or header.
                    val unixPath = file.getAsUNIX()
                    // Binaries are collected by absolute path and still go through the rules
                    // below, so a Mach-O file can also be a sealed resource.
                    if (unixPath.endsWith(".dylib") || unixPath.endsWith(".jnilib") || hasMachOHeader(file))
                        macBinaries.add(file)

                    // Apply the resource rules to determine what to do with this file.
                    val (_, mode) = applyRulesForPath(pathWithinBundle, file)
                    if (mode != FileMode.OMIT)
                        resources[pathWithinBundle] = mode
                    return CONTINUE
                }
            })
            nestedBundles = bundles
            machOFiles = macBinaries
            filterResources()
        }

        /**
         * Files shorter than four bytes are rejected before any read. Otherwise only the first
         * four bytes are read and interpreted big-endian, ByteBuffer's default, so each magic is
         * listed in both byte orders.
         */
        internal fun hasMachOHeader(file: Path): Boolean {
            if (Files.size(file) < 4)
                return false
            val fourBytes = Files.newInputStream(file).use { it.readNBytes(4) }
            return when (ByteBuffer.wrap(fourBytes).asIntBuffer().get()) {
                0xcafebabe.toInt(), 0xbebafeca.toInt(),     // Universal (fat) binary, both byte orders
                0xfeedfacf.toInt(), 0xcffaedfe.toInt(),     // 64 bit Mach-O, both byte orders
                0xfeedface.toInt(), 0xcefaedfe.toInt(),     // 32 bit Mach-O, both byte orders
                -> true
                else -> false
            }
        }

        /**
         * Runs once, at the end of the walk, so every path from the scan is present before modes
         * are adjusted.
         */
        private fun filterResources() {
            // The signature file and its directory are removed so the seal never covers itself.
            resources.remove(Paths.get("_CodeSignature/CodeResources"))
            resources.remove(Paths.get("_CodeSignature"))

            // Mark anything under an optional path as optional too.
            val optionalPaths = resources.filterValues { it == FileMode.OPTIONAL }.keys
            // Uses `startsWith` on Path, which compares whole name elements. For example, an
            // OPTIONAL `Resources/extra` also makes `Resources/extra/a.txt` optional, but not
            // `Resources/extras`.
            for (entry in resources.entries) {
                val (path, _) = entry
                if (optionalPaths.any { path.startsWith(it) })
                    resources[path] = FileMode.OPTIONAL
            }

            // Example: for `/x/Foo.framework` the removed key is `Foo`. For an app whose
            // executable is `Contents/MacOS/Foo`, the removed key is `MacOS/Foo`.
            if (type == Type.Framework) {
                // Frameworks exclude the root entry named after the framework.
                resources.remove(Paths.get(directory.fileName.getAsUNIX().removeSuffix(".framework")))
            } else {
                // .app bundles have an implicit rule to exempt the main executable.
                resources.remove(Paths.get("MacOS").resolve(exe.fileName))
            }

            resources.filterNot { (path, fileMode) -> contentRoot.resolve(path).isDirectory() && fileMode != FileMode.NESTED }
        }

        /**
         * Every rule whose regex matches anywhere in the path is collected. The one with the
         * largest numeric `weight` wins, and a rule whose value is not an object weighs 0.
         * Example: if rules of weight 10 and 20 both match, the weight-20 rule decides the mode.
         */
        internal fun applyRulesForPath(pathWithinBundle: Path, absPath: Path): Pair<Path, FileMode> {
            val matchingRules = rules.filter { it.key.containsMatchIn(pathWithinBundle.getAsUNIX()) }.toList()
            Logger.trace { "Rules matching $pathWithinBundle: $matchingRules" }
            val rulesForPath = matchingRules.maxByOrNull {
                if (it.second.valueType() == ConfigValueType.OBJECT) (it.second as ConfigObject).toConfig().getNumber("weight").toInt() else 0
            }?.second
            // Among object rules, `omit` beats `nested`, which beats `optional`. A matching rule
            // whose value is not an object gives NORMAL.
            return pathWithinBundle to when (rulesForPath?.valueType()) {
                // A path that no rule matches is omitted.
                null -> FileMode.OMIT
                ConfigValueType.OBJECT -> {
                    val conf = (rulesForPath as ConfigObject).toConfig()
                    when {
                        conf.hasPath("omit") -> FileMode.OMIT
                        // `nested` on a regular file falls through to the `optional` check and
                        // then to NORMAL.
                        conf.hasPath("nested") && absPath.isDirectory() -> FileMode.NESTED   // Only relevant for dirs/bundles.
                        conf.hasPath("optional") -> FileMode.OPTIONAL
                        else -> FileMode.NORMAL
                    }
                }
                else -> FileMode.NORMAL
            }
        }
    }

    /**
     * For a framework, the Current link's target is resolved under Versions. For example,
     * Versions/Current pointing at `A` gives `Versions/A`.
     */
    val contentRoot: Path = when (type) {
        Type.App -> directory.resolve("Contents")
        Type.Framework -> directory.resolve("Versions").resolve(Files.readSymbolicLink(directory.resolve("Versions/Current")))
    }
    /**
     * Apps keep the executable in Contents/MacOS, whereas a framework's executable sits directly
     * in its version directory.
     */
    private val binaryPath = when (type) {
        Type.App -> contentRoot.resolve("MacOS")
        Type.Framework -> contentRoot
    }

    /**
     * Exposes the bundle directory itself as the path for `Gettable`.
     */
    override val pathToGet: Path get() = directory

    /**
     * Normalises Windows separators so rule matching and plist keys use forward slashes on every
     * host.
     */
    internal fun Path.getAsUNIX(): String = toString().replace('\\', '/')

    /**
     * Lazy because the scan reads `bundleID` and `exe`, which are assigned later in this class
     * body. It runs on first access and the result is cached.
     */
    val scanResults: ScanResults by lazy { ScanResults() }

    /**
     * Initialisers run in declaration order, so this check runs before the plist is read. A
     * missing or unreadable plist throws IllegalStateException.
     */
    private val infoPath = directory.resolve(type.plistLocation)
    val infoPList: String
    init { check(infoPath.isRegularFile() && infoPath.isReadable()) }
    private val bundleName: String
    val bundleID: String
    val exe: Path
    val displayName: String
    private val codeResourcesPath: Path

    /**
     * `bundleName` must be assigned before the optional keys are read, because it is their
     * fallback. A missing CFBundleName or CFBundleIdentifier throws `BadInfoPList`.
     */
    init {
        infoPList = infoPath.readText()
        bundleName = extractInfoKeyOrThrow("CFBundleName")
        bundleID = extractInfoKeyOrThrow("CFBundleIdentifier")

        // Without CFBundleExecutable, the executable is assumed to be named after CFBundleName
        // inside the binary directory.
        exe = binaryPath.resolve(extractInfoKey("CFBundleExecutable") ?: bundleName)
        displayName = extractInfoKey("CFBundleDisplayName") ?: bundleName

        codeResourcesPath = contentRoot.resolve("_CodeSignature").resolve("CodeResources")
    }

    /** Code directory hashes per architecture, stored as extended attributes on the bundle directory. */
    var codeDirectoryHashes: Map<CPUArchitecture, String>
        get() {
            // Opens a new `Shell` for each read. Architectures whose attribute is absent are left
            // out, so the map may be empty.
            Shell(directory).use { shell ->
                val result = HashMap<CPUArchitecture, String>()
                val amd64 = shell.xattr(shell.dir(), "cdhash.amd64")
                if (amd64 != null)
                    result[CPUArchitectures.AMD64] = amd64
                val arm64 = shell.xattr(shell.dir(), "cdhash.aarch64")
                if (arm64 != null)
                    result[CPUArchitectures.AARCH64] = arm64
                return result
            }
        }
        set(value) {
            // Writes only the architectures present in the map. Attributes of absent architectures
            // are left as they are, not removed.
            Shell(directory).use { shell ->
                value[CPUArchitectures.AMD64]?.let { shell.xattr(shell.dir(), "cdhash.amd64", it) }
                value[CPUArchitectures.AARCH64]?.let { shell.xattr(shell.dir(), "cdhash.aarch64", it) }
            }
        }

    /** The signing certificate's common name, stored as an extended attribute on the bundle directory. */
    var commonName: String?
        get() {
            Shell(directory).use { shell ->
                return shell.xattr(shell.dir(), "cn")
            }
        }
        set(value) {
            Shell(directory).use { shell ->
                shell.xattr(shell.dir(), "cn", value)
            }
        }
    /**
     * Backed by the `_CodeSignature/CodeResources` file under the content root. Assigning null
     * deletes the file.
     */
    var codeResources: String?
        get() {
            return if (codeResourcesPath.exists()) codeResourcesPath.readText() else null
        }
        set(value) {
            // Creates `_CodeSignature` first, since a freshly built bundle may not have it.
            if (value != null) {
                codeResourcesPath.parent.createDirectories()
                codeResourcesPath.writeText(value)
            } else {
                codeResourcesPath.deleteIfExists()
            }
        }

    /**
     * Every nested bundle must already carry cdhash and common-name attributes, or `check` or
     * `checkNotNull` throws IllegalStateException.
     */
    fun generateCodeResources(selfSignedCertSHA1: String?): String {
        // Reading `scanResults` triggers the one-time filesystem walk if it has not run yet.
        val scan = scanResults
        // The "files" dictionary: SHA-1 hashes of everything except symlinks.
        val filesResult = scan.resources.mapNotNull { entry ->
            if (entry.value != FileMode.SYMLINK) {
                val absolutePath = contentRoot.resolve(entry.key)
                entry.key.getAsUNIX() to ConfigValueFactory.fromAnyRef("data:" + Base64.getEncoder().encodeToString(absolutePath.digestToByteArray("SHA-1")))
            } else {
                null
            }
        }.toMap()

        // The "files2" dictionary.
        val files2Result = scan.resources.map {
            // Unlike `files`, symlinks appear here, recorded by the link target's text instead of
            // a hash.
            val pathAsUNIX = it.key.getAsUNIX()
            if (it.value == FileMode.SYMLINK) {
                val symlinkPath = contentRoot.resolve(it.key)
                val symlinkTarget = symlinkPath.readSymbolicLink()
                pathAsUNIX to ConfigFactory.empty().withValue("symlink", ConfigValueFactory.fromAnyRef(symlinkTarget.getAsUNIX())).root()
            } else {
                // Each file is digested twice, once with SHA-1 for `hash` and once with SHA-256
                // for `hash2`, each Base64-encoded with a `data:` prefix.
                val hash = "data:" + Base64.getEncoder().encodeToString(contentRoot.resolve(it.key).digestToByteArray("SHA-1"))
                val hash2 = "data:" + Base64.getEncoder().encodeToString(contentRoot.resolve(it.key).digestToByteArray("SHA-256"))

                val hashes = ConfigFactory.empty()
                        .withValue("hash", ConfigValueFactory.fromAnyRef(hash))
                        .withValue("hash2", ConfigValueFactory.fromAnyRef(hash2))
                // Only OPTIONAL entries get an `optional` flag. NORMAL and NESTED entries carry
                // just the two hashes.
                val entry = if (it.value == FileMode.OPTIONAL) hashes.withValue("optional", ConfigValueFactory.fromAnyRef(true)) else hashes

                pathAsUNIX to entry.root()
            }
        }.toMap()

        // Add nested bundles to the second dictionary to seal them.
        val files2 = files2Result.toMutableMap()

        // Nested bundles are keyed by their path relative to this content root. For example,
        // `/x/A.app/Contents/Frameworks/B.framework` becomes `Frameworks/B.framework`.
        for (nestedBundle in scan.nestedBundles) {
            check(nestedBundle.codeDirectoryHashes.isNotEmpty()) { "${nestedBundle.bundleID} has no cdhashes" }
            // The AMD64 hash is preferred. Otherwise the first entry of the map is used, and with
            // both architectures absent the check above has already failed.
            val cdHash = nestedBundle.codeDirectoryHashes[CPUArchitectures.AMD64] ?: nestedBundle.codeDirectoryHashes.entries.first().value

            val cn = checkNotNull(nestedBundle.commonName) { "Nested bundle doesn't have a stored .certcn file" }
            // A null certificate hash selects the common-name based requirement. A non-null value
            // pins the leaf certificate to that hash instead.
            val codeCondition = if (selfSignedCertSHA1 == null) {
                // Standard is signing with our real cert
                "anchor apple generic and certificate leaf[subject.CN] = \"$cn\" and (certificate 1[field.1.2.840.113635.100.6.2.6] /* exists */ and certificate leaf[field.1.2.840.113635.100.6.1.13] /* exists */) or (certificate 1[field.1.2.840.113635.100.6.2.1] /* exists */)"
            } else {
                // Signing with a fake local self signed certificate
                "certificate leaf = H\"$selfSignedCertSHA1\""
            }
            // Example: bundle ID `com.example.helper` gives `identifier "com.example.helper" and `
            // followed by the chosen condition.
            val requirement = "identifier \"${nestedBundle.bundleID}\" and " + codeCondition
            Logger.trace { requirement }
            // The key should be the relative path from this bundle's content root
            files2[nestedBundle.directory.relativeTo(contentRoot).getAsUNIX()] = configForSeal(cdHash, requirement)
        }

        val outerFormat = ConfigValueFactory.fromMap(mapOf(
                "files" to ConfigValueFactory.fromMap(filesResult),
                "files2" to ConfigValueFactory.fromMap(files2)))
        // With `withFallback`, keys from `outerFormat` win and every other top-level key of the
        // rules config is merged in, before rendering with four-space indentation.
        return outerFormat.withFallback(rulesConfig).asApplePList(indentation = 4)
    }

    /**
     * The cdhash is stored as lowercase or uppercase hex and re-encoded for the plist. For
     * example, hex `0a0b` becomes the bytes 0x0a 0x0b, then `data:Cgs=`. Non-hex input makes
     * `decodeStrict` throw.
     */
    private fun configForSeal(cdHash: String, requirement: String) : ConfigObject {
        return ConfigFactory.empty()
            .withValue("cdhash", ConfigValueFactory.fromAnyRef("data:" + Base64.getEncoder().encodeToString(Hex.decodeStrict(cdHash))))
            .withValue("requirement", ConfigValueFactory.fromAnyRef(requirement))
            .root()
    }

    override fun toString() = "$type bundle at $directory ($bundleID)"

    /**
     * The key is inserted into the pattern unescaped. The match captures the text up to the next
     * `<`, and `\s+` lets the `<string>` element sit on a following line.
     */
    private fun plistStringRegex(key: String) = Regex("""<key>$key</key>\s+<string>([^<]+)</string>""", RegexOption.MULTILINE)

    /**
     * Only the first match in the plist is used. Keys whose value is not a `<string>` element give
     * null.
     */
    private fun extractInfoKey(key: String): String? = plistStringRegex(key).find(infoPList)?.groupValues?.get(1)

    /**
     * Keeps optional-key lookups nullable while required keys fail with a message that names the
     * plist path.
     */
    private fun extractInfoKeyOrThrow(key: String) = extractInfoKey(key) ?: throw BadInfoPList("$key not found in $infoPath")

    /**
     * An IllegalArgumentException subtype, so callers catching that type also catch malformed
     * plists.
     */
    class BadInfoPList(message: String) : IllegalArgumentException("Could not parse Info.plist: $message")
}
