package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.fge.filesystem.MoreFiles
import com.github.fge.filesystem.MorePaths
import hydraulic.kotlin.utils.assertExists
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.truncate
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.impl.chmodImpl
import hydraulic.shell.impl.cmdImpl
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.doesSymlinkPointOutsideRoot
import hydraulic.shell.impl.execProcessor
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.getPosixModeOrNull
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.tarImpl
import hydraulic.shell.impl.treeImpl
import hydraulic.shell.impl.unzipImpl
import hydraulic.shell.impl.wgetImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.grabbag.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.os.OperatingSystemPaths
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.net.http.HttpRequest
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystemException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.LinkedList
import java.util.Random
import java.util.SortedSet
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import java.util.function.Function
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import kotlin.math.abs
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.format.AdvancedMessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry

/**
 * A bash-like set of file and process operations, embedded in Kotlin. Paths given as strings or relative [Path]
 * objects are resolved against [dir], the current directory of the shell.
 */
@Suppress("CanBePrimaryConstructorProperty", "MemberVisibilityCanBePrivate", "DEPRECATION_ERROR")
class Shell(startingDirectory: Path = Path.of(".")) : AutoCloseable, Progress.Trackable {

    enum class SymlinkFollowing {
        NEVER_FOLLOW,
        FOLLOW_ARGUMENTS,
        FOLLOW_EXTERNAL,
        ALWAYS_FOLLOW
    }

    /**
     * The level at which shell operations are logged. OFF disables logging.
     */
    var loggingLevel = Level.TRACE

    var autoCreateDirectoriesOnChange = true

    private val locationStack = LinkedList<Path>()

    /**
     * The current directory. Changes are recorded in a stack so [back] can revert them.
     */
    var dir: Path = startingDirectory.toAbsolutePath()
        /**
         * Every change, including restores by cd with a block, is recorded for back().
         */
        private set(value) {
            locationStack.push(field)
            field = value
        }

    fun dir(): Path = dir

    var symLinkFollowing = SymlinkFollowing.FOLLOW_ARGUMENTS

    private val toDelete = ArrayList<Path>()

    /**
     * Receives progress of named operations (e.g. downloads).
     */
    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    override fun trackProgressWith(consumer: Progress.Consumer): Shell {
        progressTracker = consumer
        return this
    }

    /** Default options for running operations. */
    @JvmField
    val runOptions = RunOptions()

    inner class RunOptions {
        // The default of 1000 can be overridden through a system property.
        private val errorLinesProperty by intSystemProperty(1000)

        var errorLinesToSave = errorLinesProperty

        /** Timeout after which a process will be summarily killed. */
        var timeout: Duration = Duration.ofMillis(Long.MAX_VALUE)

        /** If true, will try and run JVM commands (java, javac) within the JVM itself. Saves spawning a process. */
        var runInJVM = true

        /**
         * By default, we don't log warnings, we just throw an exception. Set this to true to log a warning on failure.
         */
        var logWarningOnFailure = false
    }

    class HttpException(val statusCode: Int, val url: URI) : RuntimeException("HTTP server returned $statusCode for $url")

    class DownloadOptions(url: URI) {
        @Throws(URISyntaxException::class)
        constructor(url: String) : this(URI(url))

        var saveErrors = false

        /**
         * The first word of the launch command becomes the user agent; where the property isn't set,
         * the agent is "Java".
         */
        var userAgent: String = System.getProperty("sun.java.command")?.split(' ')?.firstOrNull() ?: "Java"

        /**
         * Keeping the builder's URI in step with url means replacing url after construction still
         * targets the right address.
         */
        var url: URI = url
            set(value) {
                request = request.uri(value)
                field = value
            }

        var request: HttpRequest.Builder = HttpRequest.newBuilder(this.url)

        /**
         * 10 MiB padding, that is 10485760 bytes.
         */
        var diskSpacePaddingBytes = 10L * 1024 * 1024

        var connectTimeoutSeconds = 10
    }

    /**
     * Default options for extraction operations, such as remapping rules for extraction paths.
     */
    @JvmField
    val extractOptions = ExtractOptions()
    class ExtractOptions {
        var remapSpec: RemapSpec? = null
        var skipSingleRoot = false
    }

    val copyOptions = CopyOptions()
    class CopyOptions {
        var remapSpec: RemapSpec? = null
    }

    @JvmField
    val tarOptions = TarOptions()
    class TarOptions {
        var rootDirectory: String? = null
        var userID: Long? = null
        var groupID: Long? = null
        var mtime: Instant? = null
    }

    @JvmField
    val findOptions = FindOptions()
    class FindOptions {
        var includeHidden = false
        var includeDirectories = false
    }

    @JvmField
    val diffOptions = DiffOptions()
    class DiffOptions(var contextSize: Int = 5)

    // ----------------------------------------------------------------------------------------------------------------

    /** Joins paths. */
    @JvmName("resolveOp") operator fun Path.div(other: Path): Path = MorePaths.resolve(this, other)

    @JvmName("resolveOp") operator fun Path.div(other: String): Path = MorePaths.resolve(this, Path.of(other))

    fun div(base: Path, other: Path): Path = base / other

    fun div(base: Path, other: String): Path = base / other

    private fun logAtLevel(level: Level, msg: String, objs: Array<out Any?>) {
        if (level == Level.OFF) return
        // Relative paths are logged as resolved against the current directory.
        val args = objs.map {
            when (it) {
                is Path -> {
                    // Relative paths are logged as resolved against dir at logging time.
                    if (it.isAbsolute) it.toString() else (dir / it).toString()
                }
                else -> it
            }
        }
        // 3 is the stack depth of the original caller.
        loggingProvider.log(3, "SHELL", level, null,
                loggingFormatter, msg, *args.toTypedArray())
    }

    /**
     * Logs at [loggingLevel]. Uses {} markup, not {0}.
     */
    internal fun log(msg: String, vararg objs: Any?) = logAtLevel(loggingLevel, msg, objs)

    /**
     * Logs at TRACE level, for output that should be much more rare.
     */
    internal fun logVerbose(msg: String, vararg objs: Any?) = logAtLevel(Level.TRACE, msg, objs)

    // ----------------------------------------------------------------------------------------------------------------

    fun path(relative: String): Path {
        // A blank string means the current directory, which also avoids indexing s[0] on an empty
        // string.
        if (relative.isBlank()) return dir
        val separator = dir.fileSystem.separator
        // Forward slashes are accepted on every platform and converted to the filesystem's
        // separator.
        var s = relative.replace("/", separator)
        if (s[0] == '~') {
            val home = OperatingSystemPaths.home.toString()
            if (s.length == 1) {
                s = home
            } else if (s[1] != '/' && s[1] != '\\') {
                throw IllegalArgumentException("~username syntax to locate named home directories isn't currently supported, sorry.")
            } else {
                // drop(1) removes only the tilde, so "~/x" becomes the home path followed by "/x".
                s = home + s.drop(1)    // Leave the separator in
            }
        }
        // normalize() removes "." and ".." lexically before any symlink is read, so "a/../b" never
        // looks at a.
        val normalized = (dir / s).normalize()
        return maybeFollowSymlinks(normalized)
    }

    private fun path(path: Path) = maybeFollowSymlinks((dir / path).normalize())

    internal fun maybeFollowSymlinks(path: Path): Path {
        var cursor = path
        // The enum order matters: FOLLOW_ARGUMENTS and every later constant follow links passed as
        // arguments; NEVER_FOLLOW does not.
        if (symLinkFollowing >= SymlinkFollowing.FOLLOW_ARGUMENTS) {
            // Each link is resolved relative to its own parent; a cycle of links ends this loop
            // when it comes back to a link already visited.
            val visited = HashSet<Path>()
            while (Files.isSymbolicLink(cursor) && visited.add(cursor)) {
                cursor = (cursor.parent / Files.readSymbolicLink(cursor)).normalize()
            }
        }
        return cursor
    }

    /**
     * Returns the current user's home directory.
     */
    val home: Path get() = if (dir.fileSystem == FileSystems.getDefault()) Path(System.getProperty("user.home")) else dir / "/home"

    /**
     * Runs a command and returns its output as the type T, which can be String, List, ByteArray or Unit.
     */
    inline operator fun <reified T> String.get(vararg redirectObjects: Any?): T = when (T::class) {
        // The suffix asks execProcessor to capture output in the requested form; trimEnd keeps it
        // separated from the command by exactly one space.
        String::class -> (trimEnd() + " >return:string")(*redirectObjects) as T
        List::class -> (trimEnd() + " >return:lines")(*redirectObjects) as T
        ByteArray::class -> (trimEnd() + " >return:bytes")(*redirectObjects) as T
        Unit::class -> {
            this(*redirectObjects)
            Unit as T
        }
        else -> throw IllegalArgumentException("Type argument T must be String, List, ByteArray or Unit.")
    }

    /**
     * Runs a command with the given objects available for various redirects.
     */
    @Throws(SubprocessFailed::class)
    operator fun String.invoke(vararg redirectObjects: Any?): Any? = execProcessor(this, *redirectObjects)

    /** Runs [command] as one line of script, see [String.invoke]. */
    @Throws(SubprocessFailed::class)
    fun invoke(command: String): Any? = execProcessor(command)

    /** Runs the command and arguments as given, without word splitting, and returns its output. */
    @Throws(SubprocessFailed::class)
    fun cmd(vararg commandAndArgs: String): String = cmdImpl(commandAndArgs.toList())

    fun <T> cd(newDirectory: String, andCreate: Boolean = true, block: Callable<T>): T {
        val saved = dir
        cd(newDirectory, andCreate)
        try {
            return block.call()
        } finally {
            // Restoring through the setter also pushes, so a later back() returns to the directory
            // the block ran in.
            dir = saved
        }
    }

    @JvmOverloads
    fun cd(newDirectory: String, andCreate: Boolean = autoCreateDirectoriesOnChange): Path =
            if (newDirectory == "-") back() else cdImpl(path(newDirectory), andCreate)

    @JvmOverloads
    fun cd(newDirectory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange): Path = cdImpl(path(newDirectory), andCreate)

    private fun cdImpl(p: Path, andCreate: Boolean): Path {
        if (!p.exists()) {
            if (andCreate)
                p.createDirectories()
            else
                throw FileNotFoundException(p.toString())
        } else {
            require(p.isDirectory())        // Paranoia.
        }
        log("cd {}", p)
        dir = p
        return p
    }

    fun back(): Path {
        // Each dir assignment pushes the old value, so this fails once every change has been
        // undone.
        if (locationStack.isEmpty()) error("Attempt to cd(previous) more times than the directory was changed.")
        val prev = locationStack.pop()
        // cdImpl assigns dir, which pushes the directory being left; that push is discarded so the
        // stack shrinks by one per back(). For example after cd a, cd b the stack is [a, start];
        // back() pops a, cdImpl pushes b, and the pop removes b, leaving [start].
        val result = cdImpl(prev, false)
        // We undo any recording of the back/popd action because this would cause a back() to go back and forth forever.
        locationStack.pop()
        return result
    }

    fun popd() = back()

    /**
     * Create an empty temporary directory and return it. It's deleted when the shell is closed.
     */
    @JvmOverloads
    fun mktmp(location: Path? = null): Path {
        val prefix = ".tmp-"
        // Temporary directories are removed by close(); if close is never called they remain.
        val path = if (location != null) Files.createTempDirectory(location, prefix).toAbsolutePath() else Files.createTempDirectory(prefix).toAbsolutePath()
        if (CurrentOperatingSystem.isRunningOnWindows()) {
            try {
                // Some filesystems reject DOS attributes with an UnsupportedOperationException,
                // which is ignored; other IO failures propagate.
                Files.setAttribute(path, "dos:hidden", true)
            } catch (e: UnsupportedOperationException) {
                // The filesystem has no DOS attributes.
            }
        }
        toDelete.add(path)
        log("mktmp -> {}", path)
        return path
    }

    /**
     * Creates a directory. Will not throw if it already exists. Parent directories will automatically be created.
     */
    fun mkdir(target: Path): Path {
        val path = path(target)
        log("mkdir -p {}", path)
        path.createDirectories()
        return path
    }

    fun mkdir(target: String): Path {
        return mkdir(path(target))
    }

    private fun deleteDirectory(root: Path) {
        try {
            // Links inside the tree are deleted as links, never followed, whatever symLinkFollowing says.
            parallelWalk(root, SymlinkFollowing.NEVER_FOLLOW) { f ->
                Files.deleteIfExists(f)
            }
        } catch (e: ExecutionException) {
            // Unwrap the underlying failure from the future.
            throw e.cause!!
        }
    }

    /**
     * Recursively deletes the given path, or the paths matching a glob in its last element. Relative paths are
     * resolved against dir. This is the equivalent of "rm -rf" in bash, except that it doesn't descend into symlinks.
     */
    fun rm(path: String) {
        // Glob characters are only recognised in the last path element, as in ls.
        if (hasGlobChars(path) != null) {
            ls(path).forEach { rm(it) }
        } else {
            rm(dir / path)
        }
    }

    fun rm(path: Path) {
        // Resolved as rm(String) does, without following a link at path, so a link is removed and not its target.
        val path = dir / path
        log("rm {}", path)
        // NOFOLLOW_LINKS makes a dangling symlink count as existing so the link itself is still
        // removed.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return

        // Only "/" on the default filesystem is refused; other roots, such as a Windows drive root
        // or the root of a non-default filesystem, pass this check.
        require(!(path == Path("/") && path.fileSystem == FileSystems.getDefault())) {
            "Cowardly refusing to recursively delete the root of the default filesystem."
        }

        // Do not use p.isDirectory(), as this will follow symlinks and walk down into the target, which would
        // then mean that rm -rf on a directory could end up deleting stuff outside of it very badly indeed.
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.delete(path)
            } catch (e: AccessDeniedException) {
                // We might not have permissions to alter a file or directory but still be allowed to delete it if
                // we make it writable first.
                chmod(path, "+w", "")
                Files.delete(path)
            }
        } else {
            // path() may follow symlinks depending on symLinkFollowing, but this branch is reached
            // only when path itself is not a symlink.
            val directory = path(path)
            try {
                deleteDirectory(directory)
            } catch (e: AccessDeniedException) {
                // "+w" is applied to both files and directories because removing entries needs
                // write permission on the containing directory.
                chmod(directory, "+w", "+w")
                deleteDirectory(directory)
            }
        }
    }

    /**
     * Returns a list of all paths in the non-recursive directory or glob pattern.
     */
    @JvmOverloads
    fun ls(dir: String = "."): List<Path> {
        val globChars = hasGlobChars(dir)
        val list = if (globChars != null) {
            // Only the last element is treated as a glob; the rest is listed as a plain directory.
            val basePath = dir.removeSuffix(globChars)
            path(basePath).listDirectoryEntries(globChars)
        } else {
            val path: Path = path(dir)
            if (path.isDirectory()) {
                path.listDirectoryEntries()
            } else if (path.exists()) {
                listOf(path)
            } else {
                // The message uses the argument as given, not the resolved path.
                throw FileNotFoundException(dir)
            }
        }.map { it.normalize() }
        log("ls {} -> {}", dir, list.map { f -> f.fileName.toString() }.joinToString(" ") { it })
        return list
    }

    fun ls(path: Path) = ls(path.toString())

    /** Returns the last path element if it contains glob characters, otherwise null. */
    private fun hasGlobChars(path: String): String? {
        val globChars = listOf('*', '?', '{')
        val lastElement = path.split(dir.fileSystem.separator, "/").last()
        return if (globChars.any { it in lastElement }) lastElement else null
    }

    // ---------------------------------------------------------------------------------------------
    // Utility methods with Java backends

    /**
     * Downloads a file to [to], or to the current directory if not specified, and returns it.
     */
    @JvmOverloads
    fun wget(url: String, to: String? = null): Path = wget(URI(url), path(to ?: ""))

    fun wget(url: URI, to: Path? = null): Path {
        val options = DownloadOptions(url)
        return wgetImpl(options, to ?: dir)
    }

    fun wget(to: Path, options: DownloadOptions): Path = wgetImpl(options, to)

    /** Calculate the SHA-256 hash of the given file and return it as a string. */
    fun sha256(file: Path) = hash(file, "SHA-256")

    /** Calculate the SHA-256 hash of the given file and return it as a string. */
    fun sha256(file: String) = sha256(path(file))

    /** Calculate a hash of the given file */
    fun hash(path: Path, algorithm: String): String = hashImpl(algorithm, path)
    fun hash(file: String, algorithm: String) = hash(path(file), algorithm)

    // ---------------------------------------------------------------------------------------------

    /**
     * Extracts the archive at the given path into the given destination directory, or if not specified, the
     * current shell directory.
     */
    @JvmOverloads
    fun unzip(file: Path, destinationDirectory: Path? = null, options: ExtractOptions = extractOptions) {
        unzipImpl(path(file), destinationDirectory, options)
    }

    @JvmOverloads
    fun unzip(file: String, destinationDirectory: String? = null, options: ExtractOptions = extractOptions) {
        unzip(path(file), destinationDirectory?.let { path(it) }, options)
    }

    @JvmOverloads
    fun unzip(file: Path, destinationDirectory: String, options: ExtractOptions = extractOptions) {
        unzip(path(file), path(destinationDirectory), options)
    }

    /**
     * Creates a symbolic link at [linkLocation] pointing to [linkContent]. An existing non-directory file at
     * [linkLocation] is replaced. A relative [linkContent] is taken to be relative to the directory containing the
     * link. On Windows, linking to a target that doesn't exist is refused.
     */
    fun symLink(linkContent: Path, linkLocation: Path) {
        // Not followed: an existing link at the location is what gets replaced.
        val ll = dir / linkLocation
        // An existing directory is left alone, so createSymbolicLink will then fail; a link, even to a directory or
        // to nothing, is replaced.
        if (ll.exists(LinkOption.NOFOLLOW_LINKS) && !ll.isDirectory(LinkOption.NOFOLLOW_LINKS))
            Files.delete(ll)
        log("ln -s $linkContent {}", ll)
        // Resolving against the link's parent matches how the operating system interprets a
        // relative link.
        val target = ll.parent / linkContent
        if (!target.exists() && CurrentOperatingSystem.isRunningOnWindows()) {
            throw UnsupportedOperationException("Creating symbolic link to non-existent target. This is not reliable on Windows, please see API docs of Shell.symLink for more detail.\n$ll -> $linkContent")
        }
        Files.createSymbolicLink(ll, linkContent)
    }

    fun symLink(linkContent: String, linkLocation: String) {
        val ll = dir / linkLocation
        symLink(ll.fileSystem.getPath(linkContent), ll)
    }

    fun symLink(linkContent: String, linkLocation: Path) = symLink(linkLocation.fileSystem.getPath(linkContent), linkLocation)

    fun symLink(linkContent: Path, linkLocation: String) = symLink(linkContent, dir / linkLocation)

    // ---------------------------------------------------------------------------------------------

    private fun hardLinkOrCopy(linkLocation: Path, linkTarget: Path) {
        // The existing file is removed first because createLink fails if the link location exists.
        Files.deleteIfExists(linkLocation)
        try {
            // A hard link shares content with its target, so later in-place edits to either path
            // show in both; the fallback copy does not.
            Files.createLink(linkLocation, linkTarget)
        } catch (e: FileSystemException) {
            // It could be that we tried to hard link across two distinct file systems, which is not allowed.
            log("Could not hard link, falling back to copy: ${e.message}: $linkLocation -> $linkTarget")
            Files.copy(linkTarget, linkLocation)
        }
    }

    private fun hardLinkImpl(source: Path, target: Path) {
        log("ln -R {} {}", source, target)
        require(source.exists())
        // A missing target is created as a directory only for a directory source, so a file source
        // to a missing target gets that name.
        if (source.isDirectory()) {
            if (target.notExists()) {
                target.createDirectories()
            }
        }
        when {
            // Copy out a recursive hierarchy of directories and symlinks, hardlinking the files inside the tree
            source.isDirectory() && target.isDirectory() -> {
                parallelWalk(source) { path ->
                    // Do not use p.isDirectory(), as this would follow symlinks.
                    if (path == source || Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                        // A directory reached without following links must also be one when
                        // following them.
                        check(path.isDirectory())
                        val to = target / path.relativeTo(source)
                        to.createDirectories()
                    } else {
                        val to = target / path.relativeTo(source)
                        to.parent.createDirectories()
                        if (Files.isSymbolicLink(path)) {
                            Files.deleteIfExists(to)
                            try {
                                // The link text is copied unchanged, so relative links keep
                                // pointing relative to their new location.
                                val link = Files.readSymbolicLink(path)
                                Files.createSymbolicLink(to, link)
                            } catch (e: FileSystemException) {
                                if (CurrentOperatingSystem.isRunningOnWindows()) {
                                    throw FileSystemException(to.toString(), to.toString(),
                                            "Couldn't create symlink: make sure you enabled Windows developer mode from the Settings app, and aren't targeting an unusual filing system like a cross-VM mount.")
                                } else {
                                    throw FileSystemException(to.toString(), to.toString(),
                                            "Couldn't create symlink: are you targeting an unusual filing system that doesn't support symlinks?")
                                }
                            }
                        } else {
                            hardLinkOrCopy(to, path)
                        }
                    }
                }
            }

            // Single file into the same dir under a new name
            source.isRegularFile() && (target.isDirectory().not() || target.notExists()) -> {
                hardLinkOrCopy(target, source)
            }

            // Single file to a directory, don't change the name
            source.isRegularFile() && target.isDirectory() -> {
                hardLinkOrCopy(target / source.fileName, source)
            }

            else -> {
                val sourceType = (if (source.isDirectory()) "is a directory" else "is a file")
                val targetType = (if (target.isDirectory()) "is a directory" else "is a file")
                error("Bad combination of source/dest types: source $sourceType, target $targetType")
            }
        }
    }

    /**
     * Hard links [source] to [destination], recursing into directories and recreating symlinks found inside them.
     * Where a hard link can't be made, the file is copied instead.
     */
    fun hardLink(source: Path, destination: Path) = hardLinkImpl(path(source), path(destination))
    fun hardLink(source: String, destination: String) = hardLinkImpl(path(source), path(destination))
    fun hardLink(source: String, destination: Path) = hardLinkImpl(path(source), path(destination))
    fun hardLink(source: Path, destination: String) = hardLinkImpl(path(source), path(destination))
    fun hardLink(source: String) = hardLinkImpl(path(source), dir)
    fun hardLink(source: Path) = hardLinkImpl(path(source), dir)

    // ---------------------------------------------------------------------------------------------

    fun mv(from: Path, to: Path) = mvImpl(path(from), path(to))
    private fun mvImpl(from: Path, to: Path) {
        try {
            log("mv {} {}", from, to)
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: DirectoryNotEmptyException) {
            // The target is an existing non-empty directory: merge into it.
            if (!to.isDirectory()) throw e
            when {
                // A plain file is moved inside the directory.
                from.isRegularFile() -> {
                    val outputPath = to / from.fileName
                    Files.move(from, outputPath, StandardCopyOption.REPLACE_EXISTING)
                }

                else -> {
                    // There's no move operation that will merge directories, so we walk the whole tree.
                    parallelWalk(from) { path ->
                        val rel = path.relativeTo(from)
                        // An empty relative path means the walk has reached the source root
                        // itself, which is visited last and should now be empty.
                        if (rel.toString().isNotEmpty()) {
                            val outputPath = to / rel
                            // Symlinks to directories are moved as links, not descended into or
                            // deleted as directories.
                            if (path.isDirectory() && !Files.isSymbolicLink(path)) {
                                // Children are visited first, so the source directory should be empty by now.
                                if (path.listDirectoryEntries().isNotEmpty()) {
                                    // A leftover entry here means a child was not moved, so the
                                    // merge stops rather than losing data.
                                    throw IllegalStateException("Path not empty during merge move: $path:\n${tree(path)}")
                                }
                                Files.delete(path)
                            } else {
                                outputPath.parent.createDirectories()
                                // Existing files in the target with the same relative path are
                                // overwritten.
                                Files.move(path, outputPath, StandardCopyOption.REPLACE_EXISTING)
                            }
                        } else {
                            try {
                                Files.delete(path)
                            } catch (e: DirectoryNotEmptyException) {
                                throw IllegalStateException("Directory not empty: $path\n${tree(path)}", e)
                            }
                        }
                    }
                }
            }
        }
    }
    fun mv(from: String, to: String) = mv(path(from), path(to))
    fun mv(from: Path, to: String) = mv(from, path(to))
    fun mv(from: String, to: Path) = mv(path(from), to)

    // ---------------------------------------------------------------------------------------------

    fun cp(source: Path, dest: Path) = cpImpl(path(source), path(dest), "Preparing to copy file tree", "Copying %d file(s)", copyOptions.remapSpec, false)

    fun cp(source: String, dest: String) {
        val endsWithSeparator = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        cpImpl(path(source), path(dest), "Preparing to copy file tree", "Copying %d file(s)", copyOptions.remapSpec, endsWithSeparator)
    }

    fun cp(source: Path, dest: String) {
        val endsWithSeparator = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        cpImpl(path(source), path(dest), "Preparing to copy file tree", "Copying %d file(s)", copyOptions.remapSpec, endsWithSeparator)
    }

    fun cp(source: String, dest: Path) = cpImpl(path(source), path(dest), "Preparing to copy file tree", "Copying %d file(s)", copyOptions.remapSpec, false)

    // ---------------------------------------------------------------------------------------------

    /** Does a recursive directory listing and creates a tar file at [destination]. */
    fun tar(source: Path, destination: Path): Path = tarImpl(path(destination), path(source), tarOptions)

    fun tar(source: String, destination: String) = tar(path(source), path(destination))
    fun tar(source: Path, destination: String) = tar(path(source), path(destination))
    fun tar(source: String, destination: Path) = tar(path(source), path(destination))

    // ---------------------------------------------------------------------------------------------

    /** Read back the contents of the given file. */
    fun read(path: Path) = path(path).readText()
    fun read(path: String) = path(path).readText()

    fun readLines(path: Path): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)
    fun readLines(path: String): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)

    // ---------------------------------------------------------------------------------------------

    /**
     * Write text to the given file, creating any necessary directories. A line terminator is appended if the text
     * doesn't already end with one.
     */
    fun write(to: Path, text: String): Path {
        // Only "\n" is checked, so text ending in "\r" alone still gets a "\n" appended.
        val withEndLine = text + if (!text.endsWith("\n")) "\n" else ""
        val path = write(path(to), withEndLine.toByteArray(Charsets.UTF_8))
        // The log uses the original text, truncated to fileSummaryLength characters (2048 unless
        // the system property overrides it).
        log("Written to $path\n" + text.truncate(fileSummaryLength, "… (truncated)"))
        return path
    }

    fun write(to: String, text: String) = write(path(to), text)

    /**
     * Writes the given lines to the given file, converting each element to a string individually.
     */
    fun write(to: Path, lines: Iterable<Any?>): Path = write(path(to), lines.joinToLines())

    /**
     * Writes the given lines to the given file, converting each element to a string individually.
     */
    fun write(to: String, lines: Iterable<Any?>) = write(path(to), lines.joinToLines())

    /** This method writes the given byte array to the given file, creating any necessary directories. */
    @Throws(IOException::class)
    fun write(to: String, data: ByteArray) = write(path(to), data)

    /**
     * This method writes the given byte array to the given file, creating any necessary directories. The data is
     * written to a temporary file first and then moved into place, keeping the permissions of any existing file.
     */
    @Throws(IOException::class)
    fun write(to: Path, data: ByteArray): Path {
        val to = path(to)
        if (!to.parent.isDirectory())
            to.parent.createDirectories()
        // Refusing here keeps a read-only target from being silently replaced, since the move
        // would otherwise succeed by replacing the directory entry.
        if (to.exists() && !Files.isWritable(to))
            throw IOException("$to is not writable.")
        val savedPermissions = if (to.exists()) readMode(to) else null
        // The temporary file sits beside the target so the move stays on one filesystem and
        // replaces the target in one step. The name is random; abs of Long.MIN_VALUE stays
        // negative, giving a name with a minus sign, which is still valid.
        val tmpFile = to.parent / ".tmp-${abs(Random().nextLong())}"  // auto-deleted by finally at the end
        try {
            // TRUNCATE_EXISTING together with CREATE means a leftover file of the same name is
            // overwritten rather than appended to.
            FileChannel.open(tmpFile, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { out ->
                out.write(ByteBuffer.wrap(data))
            }
            // After a successful move tmpFile no longer exists, so the finally block's
            // deleteIfExists is a no-op; it only cleans up after a failed write.
            Files.move(tmpFile, to, StandardCopyOption.REPLACE_EXISTING)
            savedPermissions?.let {
                // Permissions of the replaced file are reapplied because the fresh temporary file
                // carries default permissions.
                chmod(to, it, emptySet())
            }
            if (to.fileName.toString()[0] == '.') {
                // Dot-files are marked hidden on filesystems with DOS attributes too.
                Files.getFileAttributeView(to, DosFileAttributeView::class.java)?.setHidden(true)
            }
        } finally {
            Files.deleteIfExists(tmpFile)
        }
        return to
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Recursively examines the given tree to sum the length of all files contained in it. Optionally takes a predicate
     * which decides which files are included in the sum, otherwise the size of all files will be included.
     *
     * By default, files with several hard links inside the tree are counted once. Setting [hardLinkMode] to
     * [HardLinkDiskUsageMode.INCLUDED] counts every link, and [HardLinkDiskUsageMode.IGNORED] counts such files
     * zero times.
     */
    enum class HardLinkDiskUsageMode { INCLUDED, IGNORED, ONCE }

    @JvmOverloads
    fun du(path: Path, predicate: Function<Path, Boolean>? = null, hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE): Long {
        val p = path(path)
        // A regular file returns its size directly, without hard-link handling or the predicate.
        if (p.isRegularFile()) return Files.size(p)
        check(p.isDirectory())
        log("du {}", p)
        return Files.walk(p).use { s ->
            val seenInodes = LongHashSet()
            // Once reading the link count fails, it isn't attempted again.
            var nlinkSupported = true
            s.mapToLong { f ->
                val ignoreFile = if (Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) {
                    // Once one lookup of unix:nlink has failed, hard-link handling is off for the
                    // rest of the walk and every regular file is counted in full.
                    if (hardLinkMode == HardLinkDiskUsageMode.INCLUDED || !nlinkSupported) {
                        false
                    } else {
                        // Any failure, such as a filesystem without the unix view, is treated as a
                        // single link.
                        val nLinkCount = try { Files.getAttribute(f, "unix:nlink") as Int } catch (e: Exception) { nlinkSupported = false; 1 }
                        if (nLinkCount > 1) {
                            if (hardLinkMode == HardLinkDiskUsageMode.IGNORED) {
                                true
                            } else {
                                // For ONCE, look up the inode and skip the file if it was counted already.
                                check(hardLinkMode == HardLinkDiskUsageMode.ONCE)
                                // Inodes are tracked only for files with more than one link. For
                                // example three links to one 4096-byte file add 4096 under ONCE,
                                // 12288 under INCLUDED and 0 under IGNORED.
                                val inode = Files.getAttribute(f, "unix:ino") as Long
                                val seen = !seenInodes.add(inode)
                                Logger.trace("File $f inode=$inode nLinks=$nLinkCount seen=$seen")
                                seen
                            }
                        } else {
                            false
                        }
                    }
                } else {
                    // Directories, symlinks and other non-regular entries contribute nothing.
                    true
                }
                // The predicate is consulted only for files not already skipped, so a hard-linked
                // file filtered out at its first sighting still marks its inode as seen.
                if (ignoreFile) 0L else { if (predicate == null || predicate.apply(f)) Files.size(f) else 0L }
            }.sum()
        }
    }

    @JvmOverloads
    fun du(path: String, predicate: Function<Path, Boolean>? = null, hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE): Long {
        return du(path(path), predicate, hardLinkMode)
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Change the mode of the file at the specified path using a limited version of the familiar chmod syntax.
     */
    @JvmOverloads
    fun chmod(path: Path, fileMode: String, dirMode: String, recursive: Boolean = true) = chmodImpl(dir / path, fileMode, dirMode, recursive)

    @JvmOverloads
    fun chmod(path: String, fileMode: String, dirMode: String, recursive: Boolean = true) = chmodImpl(path(path), fileMode, dirMode, recursive)

    @JvmOverloads
    fun chmod(path: String, fileMode: Set<PosixFilePermission>, dirMode: Set<PosixFilePermission>, recursive: Boolean = true) =
            chmodImpl(path(path), PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

    @JvmOverloads
    fun chmod(path: Path, fileMode: Set<PosixFilePermission>, dirMode: Set<PosixFilePermission>, recursive: Boolean = true) =
            chmodImpl(dir / path, PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

    fun readMode(path: Path): Set<PosixFilePermission> = path(path).getPosixMode(symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)
    fun readMode(path: String): Set<PosixFilePermission> = readMode(path(path))

    // ---------------------------------------------------------------------------------------------

    /** A function that can annotate paths in tree() listings. */
    fun interface TreeAnnotator {
        fun annotate(path: Path): String?

        /** Uses this annotation, or [other]'s if this one yields null. */
        fun or(other: TreeAnnotator): TreeAnnotator = TreeAnnotator { path -> annotate(path) ?: other.annotate(path) }
    }

    fun annotateWithNothing(): TreeAnnotator = NothingTreeAnnotator
    fun annotateWithPosix(): TreeAnnotator = PosixTreeAnnotator
    fun annotateWithMetadata(): TreeAnnotator = MetadataTreeAnnotator
    fun annotateWithFingerprints(): TreeAnnotator = annotateWithHashes(FINGERPRINT)

    @JvmOverloads
    fun annotateWithHashes(hashAlgorithm: String = "SHA-256"): TreeAnnotator = HashAnnotator(hashAlgorithm)

    private object NothingTreeAnnotator : TreeAnnotator {
        override fun annotate(path: Path): String? = null
    }

    private object PosixTreeAnnotator : TreeAnnotator {
        override fun annotate(path: Path): String? {
            return if (Files.isSymbolicLink(path)) {
                Files.readSymbolicLink(path).toString()
            } else {
                path.getPosixModeOrNull(true)?.let { PosixFilePermissions.toString(it) }
            }
        }
    }

    private object MetadataTreeAnnotator : TreeAnnotator {
        override fun annotate(path: Path): String {
            val parts = LinkedList<String>()
            PosixTreeAnnotator.annotate(path)?.let { parts.add(it) }
            if (!Files.isSymbolicLink(path)) {
                if (Files.isRegularFile(path)) {
                    parts.add("size:${Files.size(path)}")
                }
                parts.add("time:${Files.getLastModifiedTime(path)}")
            }
            return parts.joinToString("/")
        }
    }

    private inner class HashAnnotator(val hashAlgorithm: String) : TreeAnnotator {
        override fun annotate(path: Path): String? {
            return if (Files.isSymbolicLink(path)) {
                Files.readSymbolicLink(path).toString()
            } else if (!Files.isRegularFile(path)) {
                null
            } else {
                hash(path, hashAlgorithm)
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Returns a tree listing as a string. The output of each entry can be controlled by passing a [TreeAnnotator].
     */
    @JvmOverloads
    fun tree(root: Path = dir, ansiColors: Boolean = false, annotator: TreeAnnotator? = null): String = treeImpl(root, annotator, ansiColors)

    @JvmOverloads
    fun tree(path: String, ansiColors: Boolean = false, annotator: TreeAnnotator? = null): String {
        return tree(path(path), ansiColors, annotator)
    }

    // ---------------------------------------------------------------------------------------------

    enum class MarkType {
        METADATA,
        CONTENT
    }

    fun mark(path: Path, name: String, markType: MarkType) {
        val fingerprint = calculateMark(path, markType)
        log("Marking $path: $name = $fingerprint")
        xattr(path, "mark.$name", fingerprint)
    }

    /**
     * The prefix letter records which calculation was used so modifiedSinceMark can recompute the
     * same kind.
     */
    private fun calculateMark(path: Path, markType: MarkType): String {
        val annotator: TreeAnnotator = when (markType) {
            MarkType.METADATA -> MetadataTreeAnnotator
            MarkType.CONTENT -> HashAnnotator(FINGERPRINT)
        }
        // When calculating the tree contents we need to ignore directories themselves, but do need to consider
        // symlinks. The mark represents the collective state of a directory tree, not itself (otherwise, would
        // you include the xattr we wrote in the mark itself?).
        val tree = tree(path, annotator = TreeAnnotator { p ->
            if (!Files.isSymbolicLink(p) && Files.isDirectory(p)) null else annotator.annotate(p)
        })
        val digest = tree.fingerprint()
        val prefix = when (markType) {
            MarkType.METADATA -> 'm'
            MarkType.CONTENT -> 'c'
        }
        return "$prefix;$digest"
    }

    fun mark(path: String, name: String, markType: MarkType) {
        mark(path(path), name, markType)
    }

    class NoSuchMarkException(val name: String, val path: Path) : RuntimeException("No mark with the name '$name' was found on $path")

    fun marked(path: Path, name: String): Boolean = xattr(path, "mark.$name") != null
    fun marked(path: String, name: String): Boolean = marked(path(path), name)

    fun modifiedSinceMark(path: Path, name: String, update: Boolean): Boolean {
        val markName = "mark.$name"
        val existing = xattr(path, markName) ?: throw NoSuchMarkException(name, path)
        // The stored value carries its type prefix, so it is compared whole against a freshly
        // calculated mark.
        val markType = when (existing.split(';')[0]) {
            "m" -> MarkType.METADATA
            "c" -> MarkType.CONTENT
            else -> throw IllegalStateException("Mark xattr wasn't in a recognized format: $existing")
        }
        val checkFingerprint = calculateMark(path, markType)
        // A METADATA mark includes modification times, so merely touching a file counts as a
        // change.
        val changed = checkFingerprint != existing
        if (changed && update) {
            xattr(path, markName, checkFingerprint)
        }
        return changed
    }

    fun modifiedSinceMark(path: String, name: String, update: Boolean): Boolean {
        return modifiedSinceMark(path(path), name, update)
    }

    // ---------------------------------------------------------------------------------------------

    @JvmOverloads
    fun find(pattern: String, root: Path = dir, includeHidden: Boolean = findOptions.includeHidden, includeDirectories: Boolean = findOptions.includeDirectories): SortedSet<Path> {
        val rootPath = path(root)
        val result = ConcurrentSkipListSet<Path>()
        // On filesystems with backslash separators, forward slashes in the pattern are swapped for escaped backslashes.
        val targetSep = dir.fileSystem.separator
        // A path matcher treats backslash as an escape, so each separator becomes an escaped
        // backslash.
        val mungedPattern = if (targetSep == "\\") {
            pattern.replace("/", "\\\\")
        } else {
            pattern
        }
        // Patterns without an explicit syntax prefix are treated as globs.
        val matcher = rootPath.fileSystem.getPathMatcher(if (!mungedPattern.startsWith("glob:") && !mungedPattern.startsWith("regex:")) "glob:$mungedPattern" else mungedPattern)
        parallelWalk(rootPath) { f ->
            val isHidden = !includeHidden && Files.isReadable(f) && Files.isHidden(f)
            val isIgnoredDirectory = !includeDirectories && Files.isDirectory(f)
            if (!isHidden && !isIgnoredDirectory) {
                val relative = f.relativeTo(rootPath)
                // The root itself relativizes to an empty path and is never a result.
                if (relative.toString().isNotEmpty()) {
                    // Matching is against the path relative to the root, so a pattern like "*.txt"
                    // matches only top-level files.
                    val match = matcher.matches(relative)
                    if (match) {
                        result.add(f)
                    }
                }
            }
        }
        return result
    }

    @JvmOverloads
    fun findAsStringPaths(pattern: String, root: String = "."): List<String> {
        val rootPath = path(root)
        // Separators are normalised to "/" so results compare equally on every platform.
        return find(pattern, rootPath).map { it.relativeTo(rootPath).toString().replace(rootPath.fileSystem.separator, "/") }
    }

    // ---------------------------------------------------------------------------------------------

    /** Generates a unified diff and returns it as a string. */
    @JvmOverloads
    fun diff(old: Path, new: Path, contextSize: Int = diffOptions.contextSize): String {
        val original = Files.readAllLines(path(old), Charsets.UTF_8)
        val proposed = Files.readAllLines(path(new), Charsets.UTF_8)

        val patch = DiffUtils.diff(original, proposed)
        val diff = UnifiedDiffUtils.generateUnifiedDiff(old.fileName.toString(), new.fileName.toString(), original,
                patch, contextSize)
        return diff.joinToLines()
    }

    @JvmOverloads
    fun diff(oldPath: String, newPath: String, contextSize: Int = diffOptions.contextSize): String = diff(path(oldPath), path(newPath), contextSize)

    @JvmOverloads
    fun diff(oldPath: String, newPath: Path, contextSize: Int = diffOptions.contextSize): String = diff(path(oldPath), newPath, contextSize)

    @JvmOverloads
    fun diff(oldPath: Path, newPath: String, contextSize: Int = diffOptions.contextSize): String = diff(oldPath, path(newPath), contextSize)

    @JvmOverloads
    fun diffStrings(old: String, new: String, contextSize: Int = diffOptions.contextSize): String {
        // The null argument takes the library's default line equality.
        val patch = DiffUtils.diff(old, new, null)
        val diff = UnifiedDiffUtils.generateUnifiedDiff("old", "new", old.splitToLineList(), patch, contextSize)
        return diff.joinToLines()
    }

    /** Applies the unified diff in [patchFile] to [old] and writes the result to [new]. */
    @JvmOverloads
    fun patch(old: Path, patchFile: Path, new: Path = old) {
        // The full result is computed before writing, so new may be the same file as old.
        path(new).writeText(patch(old, patchFile))
    }

    /** Applies the unified diff in [patchFile] to [old] and returns the result. */
    fun patch(old: Path, patchFile: Path): String {
        val patchData = UnifiedDiffUtils.parseUnifiedDiff(Files.readAllLines(path(patchFile), Charsets.UTF_8))
        val oldContents = Files.readAllLines(path(old), Charsets.UTF_8)
        val patchedContents = DiffUtils.patch(oldContents, patchData)
        return patchedContents.joinToLines()
    }

    @JvmOverloads
    fun patch(oldPath: String, patchFile: String, newPath: String = oldPath) {
        patch(path(oldPath), path(patchFile), path(newPath))
    }

    // ---------------------------------------------------------------------------------------------

    fun touch(path: Path) = touchImpl(path(path))
    fun touch(path: String) = touchImpl(path(path))
    private fun touchImpl(path: Path): Path {
        // exists() resolves the path again, which is harmless here because it is already absolute.
        if (!exists(path))
            mkdir(path.parent)
        return MoreFiles.touch(path)
    }

    // ---------------------------------------------------------------------------------------------

    fun xattr(path: Path, name: String, value: String?) {
        val p = path(path)
        val view = p.fileAttributesView<UserDefinedFileAttributeView>()
        if (value != null) {
            val buffer = ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8))
            log("xattr {} $name=$value", p, name)
            view.write(name, buffer)
        } else {
            log("xattr {} delete $name", p, name)
            view.delete(name)
        }
    }

    fun xattr(path: Path, name: String): String? {
        val view = path(path).fileAttributesView<UserDefinedFileAttributeView>()
        return try {
            // The buffer is sized to the stored value, so the read fills it exactly before
            // flipping.
            val buffer = ByteBuffer.allocate(view.size(name))
            view.read(name, buffer)
            Charsets.UTF_8.decode(buffer.flip()).toString()
        } catch (e: FileSystemException) {
            // Some filesystems fail this way for a missing attribute: treat it as absent if it isn't listed.
            if (name !in xattrs(path)) {
                null
            } else {
                throw e
            }
        } catch (e: IllegalArgumentException) {
            // Some drivers report a missing attribute this way.
            if ("is not set" !in (e.message ?: ""))
                throw e
            else
                null
        }
    }

    fun xattrs(path: Path): List<String> {
        return path(path).fileAttributesView<UserDefinedFileAttributeView>().list()
    }

    // Convenience.
    fun xattr(path: String, name: String, value: String?) = xattr(path(path), name, value)
    fun xattr(path: String, name: String): String? = xattr(path(path), name)
    fun xattrs(path: String): List<String> = xattrs(path(path))

    // ---------------------------------------------------------------------------------------------

    fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun base64(base64: String): ByteArray = Base64.getDecoder().decode(base64)
    /**
     * The returned stream owns the open file; the caller must close it.
     */
    fun base64(from: Path): InputStream = Base64.getDecoder().wrap(path(from).inputStream().buffered())

    // ---------------------------------------------------------------------------------------------

    /**
     * Visits every entry under [path] in parallel, each directory after all of its contents. Symlinks are followed
     * according to [following], by default [symLinkFollowing], but never descended into.
     */
    fun parallelWalk(path: Path, following: SymlinkFollowing = symLinkFollowing, operation: Consumer<Path>) {
        require((dir / path).exists()) { "$path does not exist" }
        // An absolute path resolves to itself, so dir only affects relative arguments.
        val root = dir / path
        // A non-directory root, including a file, is passed straight to the operation and nothing
        // is walked.
        if (!root.isDirectory()) {
            operation.accept(root)
            return
        }
        val completed = AtomicInteger(0)
        val inFlight = AtomicInteger(0)

        // Recursion returns a future that completes only after every entry below parent, and then
        // parent itself, has been passed to the operation. Subdirectories are scheduled
        // asynchronously, so siblings may be visited in any order and concurrently; the operation
        // must be safe to call from several threads at once.
        fun processDir(parent: Path): CompletableFuture<Void> {
            val tasks = parent.listDirectoryEntries().map { entry ->
                val followedEntry = if (Files.isSymbolicLink(entry)) {
                    when (following) {
                        SymlinkFollowing.FOLLOW_ARGUMENTS, SymlinkFollowing.NEVER_FOLLOW -> entry
                        // doesSymlinkPointOutsideRoot is destructured into the resolved path and a
                        // flag; only links escaping the walk root are replaced by their target,
                        // links inside it are visited as links.
                        SymlinkFollowing.FOLLOW_EXTERNAL -> doesSymlinkPointOutsideRoot(entry, root).let { (realPath, outside) -> if (outside) realPath else entry }
                        SymlinkFollowing.ALWAYS_FOLLOW -> maybeFollowSymlinks(entry)
                    }
                } else entry

                // Recurse but do not examine the contents of symlinks to directories, followed or not: the target may be
                // outside the root, and symlinks to directories can introduce cycles.
                if (followedEntry.isDirectory() && !Files.isSymbolicLink(entry)) {
                    // supplyAsync yields a future of a future; thenComposeAsync flattens it so
                    // allOf below waits for the whole subtree, not just for the scheduling of it.
                    CompletableFuture.supplyAsync {
                        processDir(followedEntry)
                    }.thenComposeAsync { it }
                } else {
                    CompletableFuture.runAsync {
                        inFlight.incrementAndGet()
                        try {
                            operation.accept(followedEntry)
                            completed.incrementAndGet()
                        } finally {
                            inFlight.decrementAndGet()
                        }
                    }
                }
            }

            // A directory is only presented to the operation once everything inside it has been visited.
            return CompletableFuture.allOf(*tasks.toTypedArray()).thenRun {
                inFlight.incrementAndGet()
                try {
                    operation.accept(parent)
                    completed.incrementAndGet()
                } finally {
                    inFlight.decrementAndGet()
                }
            }
        }

        val future = processDir(root)
        // The wait is unbounded; every second without completion only logs progress counters. A
        // failure in any task surfaces here as an ExecutionException from get.
        while (true) {
            try {
                future.get(1, TimeUnit.SECONDS)
                return
            } catch (e: TimeoutException) {
                val completedCount = completed.get()
                val inFlightCount = inFlight.get()
                Logger.debug { "parallelWalk: $completedCount completed, $inFlightCount in flight" }
            }
        }
    }

    fun exists(path: String): Boolean = Files.exists(path(path))

    fun exists(path: Path): Boolean = Files.exists(path(path))

    @Throws(ExtendedNoSuchFileException::class)
    fun assertExists(path: Path, requiredBecause: String?): Path = path(path).assertExists(requiredBecause)

    @Throws(ExtendedNoSuchFileException::class)
    fun assertExists(path: String, requiredBecause: String?): Path = path(path).assertExists(requiredBecause)

    // ---------------------------------------------------------------------------------------------

    override fun close() {
        // Each temporary directory is deleted through rm, which treats an already deleted path as
        // done.
        toDelete.forEach { rm(it) }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Opens the given URI in the default application.
     */
    fun open(url: URI) {
        if (CurrentOperatingSystem.isRunningOnMac()) {
            "open \"$url\"".get<String>()
        } else if (CurrentOperatingSystem.isRunningOnLinux()) {
            "xdg-open \"$url\"".get<String>()
        } else if (CurrentOperatingSystem.isRunningOnWindows()) {
            "start \"$url\"".get<String>()
        } else {
            TODO("Current OS not implemented.")
        }
    }

    fun open(path: Path) = open(path.toUri())
    fun open(what: String) = open(URI(what))

    companion object {
        const val FINGERPRINT_METADATA = "fingerprint-metadata"
        const val FINGERPRINT = "fingerprint"

        // Lazy, as reading the logging configuration freezes it.
        private val loggingProvider by lazy { ProviderRegistry.getLoggingProvider() }
        private val loggingFormatter by lazy { AdvancedMessageFormatter(Configuration.getLocale(), Configuration.isEscapingEnabled()) }

        // Archive formats listed for callers, longest suffixes last.
        val supportedArchiveExtensions = arrayOf(".zip", ".tar", ".tar.gz", ".tar.bz2", ".tar.Z", ".tar.xz")

        private val fileSummaryLength by intSystemProperty(2048)
    }
}
