package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.types.progress.Progress.Trackable
import hydraulic.utils.concurrency.signalBlocking
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import java.util.spi.ToolProvider
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.relativeToOrNull
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.reflect
import org.tinylog.Level
import org.tinylog.format.MessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry

/**
 * Process and run lines of shell script.
 *
 * @param str  Script to run.
 *
 * Leading and trailing whitespace on each line will be trimmed off, lines that are blank or start with
 * # will be ignored.
 *
 * Lines ending in a backslash (\) will be joined onto the next line with a space.
 *
 * Lines can redirect STDOUT and STDERR as follows:
 *
 *   * `>file` writes the output to a file in the shell's directory, `>>file` appends to it.
 *   * `>log:LEVEL` logs each line of the output at the given [Level].
 *   * `>arg:N` and `>>arg:N` send the output to the Nth object in [redirectObjects], which may be a mutable list,
 *     an [OutputStream], a [StringBuilder], a [Path], a [Consumer] or a function of one parameter.
 *   * `>return:type` where the type is any of `string`, `bytes` or `lines` returns the output from the exec call
 *     in the desired format. It always captures STDOUT.
 *   * Prefixing a redirect with `2` applies it to STDERR instead, i.e. `cat foo >arg:1 2>arg:2` will send STDOUT
 *     to the first object and STDERR to the second.
 *
 * Returns the last non-null value produced by a `return:` redirect, or null if there is none.
 */
@Throws(SubprocessFailed::class)
fun Shell.execProcessor(str: String, vararg redirectObjects: Any?) =
    str
        .trimIndent()
        .replace("\\\n", " ")
        .splitToLineSequence()
        .map { it.trim() }
        .map { if (it.startsWith("\\")) it.substring(1).trim() else it }
        .filterNot { it.isEmpty() || it.startsWith("#") }
        .let { interpretRunLines(it.toList(), redirectObjects) }
        .fold<RunLine, Any?>(null) { returnValue, command ->
            execImpl(
                commandAndArguments = command.args,
                stdOutProcessor = { processOutput: InputStream ->
                    handleLineOutput(command, processOutput, command.stdOutHandlers)
                }.takeIf { command.stdOutHandlers.isNotEmpty() },
                stdErrProcessor = { processOutput: InputStream ->
                    handleLineOutput(command, processOutput, command.stdErrHandlers)
                }.takeIf { command.stdErrHandlers.isNotEmpty() }
            )
            // A command without a return: redirect keeps the previous value, so the result is the
            // last non-null return value across all lines.
            return@fold command.returnValue?.get() ?: returnValue
        }

/**
 * Interpret lines of script and turn them into [RunLine]s that we can easily run and interpret the output of.
 */
private fun Shell.interpretRunLines(
    allCommands: List<String>,
    objects: Array<out Any?>
): List<RunLine> = allCommands.map { cmd ->
    val commandAndArgs = cmd.splitQuoted()
        .map { if (it.startsWith("\\")) it.substring(1) else it }
        .toMutableList()
    // Filled from the end of the line backwards, so redirects are stored in reverse of their
    // written order.
    val redirectTargets = arrayListOf<ParsedRedirect>()
    // Redirects are peeled off the end of the argument list one at a time; the first word that
    // isn't a redirect ends the scan, so redirects must follow all real arguments.
    do {
        val last = commandAndArgs.last()
        var redirect = last
        // A leading 2 marks STDERR, so "2>x" and "2>>x" apply to STDERR while ">x" applies to
        // STDOUT. An empty word, e.g. a quoted "" argument, is no redirect.
        val isStdErr = if (redirect.startsWith('2')) {
            redirect = redirect.drop(1)
            true
        } else false

        // Removes the word just inspected, which is always the current last word.
        fun addToRedirects(target: String, isAppend: Boolean) {
            redirectTargets.add(ParsedRedirect(isStdErr, target, isAppend, last))
            commandAndArgs.removeLast()
        }

        // >> is tested before > because > is its prefix; otherwise >>x would become a truncating
        // redirect to a file named >x.
        if (redirect.startsWith(">>")) {
            addToRedirects(redirect.drop(2), true)
        } else if (redirect.startsWith(">")) {
            addToRedirects(redirect.drop(1), false)
        } else {
            val stdOutputTargets = arrayListOf<RunLine.HandlerAndSpec>()
            val stdErrTargets = mutableListOf<RunLine.HandlerAndSpec>()
            // The return redirect always captures stdout
            val returnRedirectProvider = maybeAddReturnRedirectHandler(redirectTargets, stdOutputTargets)
            redirectTargets.forEach { (isStdErr, target, isAppend, spec) ->
                val providers = if (isStdErr) stdErrTargets else stdOutputTargets
                // The command word names the output of log: redirects.
                providers.add(getHandlerForTarget(target, commandAndArgs.first(), objects, isAppend, spec))
            }
            return@map RunLine(commandAndArgs, stdOutputTargets, stdErrTargets, returnRedirectProvider)
        }
    } while (commandAndArgs.isNotEmpty())
    // Reached only when every word was a redirect, leaving no command.
    throw IllegalArgumentException("A command consisted only of redirects: $cmd")
}

/**
 * If there is a "return:XXX" redirect in [redirectTargets], remove it from the list and add a handler for it
 * to [stdOutputTargets]. Returns the reference the handler stores the output in, or null if there is no
 * return redirect (there may be at most one).
 */
private fun maybeAddReturnRedirectHandler(
    redirectTargets: ArrayList<ParsedRedirect>,
    stdOutputTargets: ArrayList<RunLine.HandlerAndSpec>
): AtomicReference<Any>? {
    val returnRedirectPrefix = "return:"
    val returnRedirects = redirectTargets.filter { it.target.startsWith(returnRedirectPrefix) }
    // Checked before any removal so that two return redirects fail rather than one being silently
    // dropped.
    require(returnRedirects.size <= 1) { "Cannot have more than one return redirect." }
    val returnRedirect = returnRedirects.singleOrNull() ?: return null
    // Removed so the later loop does not also treat it as a file called return:... in the shell's
    // directory.
    redirectTargets.remove(returnRedirect)
    val returnRedirectProvider = AtomicReference<Any>()
    // Thrown during parsing, and every line is parsed before the first one runs, so a bad type
    // stops the script before any command starts.
    val handler: (InputStream) -> Unit = when (returnRedirect.target.removePrefix(returnRedirectPrefix)) {
        "lines" -> fun(stream: InputStream) { returnRedirectProvider.set(stream.bufferedReader().readLines()) }
        "bytes" -> fun(stream: InputStream) { returnRedirectProvider.set(stream.readAllBytes()) }
        "string" -> fun(stream: InputStream) {
            stream.bufferedReader().readText().let {
                // True only when the sole newline is the last character, e.g. "abc\n" gives "abc"
                // while "a\nb\n" is kept whole; output with no newline has indexOf -1 and is kept
                // too.
                if (it.indexOf("\n") == it.lastIndex) {
                    // Single line output: drop the trailing newline
                    returnRedirectProvider.set(it.dropLast(1))
                } else {
                    returnRedirectProvider.set(it)
                }
            }
        }
        else -> throw IllegalArgumentException("The return: redirect can only return 'string', 'lines' and 'bytes'")
    }
    stdOutputTargets.add(RunLine.HandlerAndSpec(handler, returnRedirect.spec))
    return returnRedirectProvider
}

/**
 * Creates the output handler for a single redirect.
 *
 * @param targetName The redirect target, i.e. a file name, `log:LEVEL` or `arg:N`.
 * @param commandPath Path to the command we're running, used to name the output of a `log:` redirect.
 * @param objects  Objects passed to exec for `arg:N` redirects.
 * @param appendOutput Indicate that [targetName] should be added to, else truncated.
 * @param originalRedirectSpec The redirect as written in the script.
 */
private fun Shell.getHandlerForTarget(
    targetName: String,
    commandPath: String,
    objects: Array<out Any?>,
    appendOutput: Boolean,
    originalRedirectSpec: String
) = RunLine.HandlerAndSpec(
    when {
        targetName.startsWith("log:") -> fun(outputStream: InputStream) {
            val logger = ProviderRegistry.getLoggingProvider()
            // The level is matched case-insensitively, e.g. log:info gives INFO. It is parsed
            // inside the handler, so an unknown level fails only when output arrives, not while
            // parsing.
            val newLevel = Level.valueOf(targetName.removePrefix("log:").uppercase(Locale.ROOT))
            // Only the last path element is used, e.g. /usr/bin/git logs as "git: ...".
            val commandName = Path(commandPath).fileName.toString()
            // The formatter ignores arguments and only prefixes each line with the command name.
            val messageFormatter = MessageFormatter { message, _ -> "$commandName: $message" }
            outputStream.bufferedReader().use {
                for (line in it.lineSequence()) {
                    logger.log(
                        3,
                        "EXEC",
                        newLevel,
                        null,
                        messageFormatter,
                        line
                    )
                }
            }
        }
        targetName.startsWith("arg:") -> {
            // A non-numeric N throws NumberFormatException.
            val n = targetName.removePrefix("arg:").toInt()
            // N is 1-based: arg:1 is redirectObjects[0]; arg:0 gives index -1 and fails on the
            // array access.
            if (n - 1 >= objects.size) {
                throw IllegalArgumentException("There is an >arg:$n redirect with no corresponding parameter.")
            }
            argRedirectToHandler(
                objects[n - 1] ?: throw IllegalArgumentException("The parameter for >arg:$n is null."),
                if (appendOutput) arrayOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                else emptyArray()
            )
        }
        else -> fun(outputStream: InputStream) {
            // Target is a file
            outputStream.copyToPath(
                path(targetName),
                when (appendOutput) {
                    // Empty options make Files.newOutputStream use its defaults of create,
                    // truncate and write.
                    true -> arrayOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                    false -> emptyArray()
                }
            )
        }
    },
    originalRedirectSpec
)

/**
 * When we see a redirect like >arg:N, turn the object passed into exec at
 * position N into a handler for the command's output.
 *
 * @return A handler that sends the output it reads to [dest].
 */
private fun Shell.argRedirectToHandler(
    dest: Any,
    opts: Array<StandardOpenOption>
): (InputStream) -> Unit {
    return when (dest) {
        is MutableList<*> -> {
            // A list is cleared when the handler is built, not when output arrives, so > empties
            // it even if the command prints nothing.
            if (!opts.contains(StandardOpenOption.APPEND)) {
                // Handlers are built while the whole script is parsed, so a list given to > in a
                // later line is emptied before the first command runs.
                dest.clear()
            }
            return { outputStream -> (dest as MutableList<String>).addAll(outputStream.bufferedReader().readLines()) }
        }
        is OutputStream -> fun(outputStream: InputStream) {
            // transferTo does not close dest, so the caller keeps ownership of its stream.
            outputStream.buffered().transferTo(dest)
        }
        is StringBuilder -> fun(outputStream: InputStream) {
            // Every line is appended with '\n', so a final line without a newline gains one and
            // CRLF endings become LF.
            outputStream.bufferedReader().lineSequence().forEach { dest.append(it).append('\n') }
        }
        is Path -> fun(outputStream: InputStream) {
            outputStream.copyToPath(maybeFollowSymlinks(dest), opts)
        }
        is Consumer<*> -> fun(outputStream: InputStream) {
            // The String or InputStream choice relies on the consumer's class declaring exactly
            // one parameterized interface; lambdas and raw types give null and fall back to String
            // lines.
            val genericInterface = (dest::class.java.genericInterfaces.singleOrNull() as? ParameterizedType)
            val argumentClass = genericInterface
                ?.actualTypeArguments?.singleOrNull()
            if (argumentClass == null || argumentClass == String::class.java) {
                outputStream.bufferedReader().lineSequence().forEach { (dest as Consumer<String>).accept(it) }
            } else if (argumentClass == InputStream::class.java) {
                (dest as Consumer<InputStream>).accept(outputStream)
            } else {
                throw IllegalArgumentException("Single parameter of a function passed as an exec redirect must be String or InputStream, was: $argumentClass")
            }
        }
        is Function1<*, *> -> fun(outputStream: InputStream) {
            // Kotlin reflection on the lambda recovers its parameter type; the !! calls fail if
            // the function can't be reflected or does not take exactly one parameter.
            val function = dest.reflect()!!
            // jvmErasure.qualifiedName yields Kotlin names, so String appears as kotlin.String.
            // InputStream has no Kotlin alias and keeps its Java name.
            val argumentTypeName = function.parameters.singleOrNull()!!.let {
                it.type.jvmErasure.qualifiedName
            }
            if (argumentTypeName == InputStream::class.java.name) {
                (dest as Function1<InputStream, Unit>).invoke(outputStream)
            } else if (argumentTypeName == String::class.java.name || argumentTypeName == "kotlin.String") {
                outputStream.bufferedReader().lineSequence().forEach { (dest as Function1<String, Unit>).invoke(it) }
            } else {
                throw IllegalArgumentException("Single parameter of a function passed as an exec redirect must be String or InputStream, was: $argumentTypeName")
            }
        }
        else -> throw IllegalArgumentException("Unrecognized type in redirect: ${dest::class.java.toGenericString()}")
    }
}

/**
 * Runs [args] as given, without word splitting or redirects, and returns its STDOUT.
 */
internal fun Shell.cmdImpl(args: List<String>): String {
    var output = ""
    // Giving a STDOUT processor means output is piped rather than inherited. STDERR then goes to
    // the error collector and is not shown on the console.
    execImpl(args, stdOutProcessor = { output = it.bufferedReader().readText() }, stdErrProcessor = null)
    return output
}

/**
 * Execute the specified command and arguments, either inside the JVM via a [ToolProvider] if the shell is
 * configured to do so and one is found, or as a separate process. STDOUT and STDERR are passed to the given
 * processors; if both are null the command inherits the JVM's I/O. Waits for completion of the command.
 *
 * @param commandAndArguments List containing optional leading NAME=value environment variables, the command
 *                            (either a system command or a jar file) and its arguments.
 */
private fun Shell.execImpl(
    commandAndArguments: List<String>,
    stdOutProcessor: ((InputStream) -> Unit)?,
    stdErrProcessor: ((InputStream) -> Unit)?,
) {
    // Copied so the removals below never modify the caller's list.
    val arguments = commandAndArguments.toMutableList()
    val extraEnvironmentVariables = removeEnvironmentVariables(arguments)
    val command = arguments.removeFirst()
    val toolProvider =
        if (!runOptions.runInJVM) null
        else {
            when {
                // A .jar in the shell's directory is run in-process through a wrapper; otherwise
                // the name is looked up as a ToolProvider, and null falls back to a separate
                // process.
                command.endsWith(".jar") ->
                    if ((dir() / command).exists()) JarToolProviderWrapper(dir() / command)
                    else findToolProvider(command)
                else -> findToolProvider(command)
            }
        }

    val processExecState = when (toolProvider) {
        null -> prepareOutOfProcessExecution(
            command,
            arguments,
            extraEnvironmentVariables,
            stdOutProcessor == null && stdErrProcessor == null
        )
        else -> {
            // ToolProviders share the JVM's environment, so NAME=value prefixes can't be applied
            // in-process.
            if (extraEnvironmentVariables.isNotEmpty()) {
                throw UnsupportedOperationException("Extra environment variables aren't currently supported for in-JVM execution.")
            }
            prepareInJVMExecution(
                toolProvider,
                arguments,
                command,
                stdOutProcessor == null && stdErrProcessor == null
            )
        }
    }

    log(processExecState.cmdAsString)
    waitForSubProcess(stdOutProcessor, stdErrProcessor, processExecState, command, arguments)
}

/**
 *
 * @param stdOutProcessor Acceptor for the process's STDOUT, or null if it isn't processed.
 * @param stdErrProcessor Acceptor for the process's STDERR, or null to collect it for error reporting.
 */
private fun Shell.waitForSubProcess(
    stdOutProcessor: ((InputStream) -> Unit)?,
    stdErrProcessor: ((InputStream) -> Unit)?,
    execState: ExecState,
    command: String,
    arguments: MutableList<String>
) {
    // Without a STDERR processor the output is collected for logging and for the failure message.
    // When it is redirected, failures report "<redirected>" instead.
    val stdErrCollector = when (stdErrProcessor) {
        null -> StdErrCollector(
            execState.stdErr,
            runOptions.errorLinesToSave,
            if (runOptions.logWarningOnFailure) Level.WARN else Level.DEBUG
        )
        else -> null
    }
    // STDERR is read on another thread while STDOUT is read on this one; reading both on one
    // thread could deadlock once the unread pipe fills.
    val stdErrFuture = stdErrProcessor?.let {
        CompletableFuture.supplyAsync({
            sendStreamToProcessorAndSkipRemaining(
                stdErrProcessor,
                execState.stdErr,
                execState
            )
        })
    }
    // STDOUT is only piped when some processor exists, so checkNotNull holds whenever
    // stdOutProcessor is non-null. When only STDERR is processed, STDOUT is piped too and is
    // drained so the child never blocks on it.
    stdOutProcessor?.let { sendStreamToProcessorAndSkipRemaining(it, checkNotNull(execState.stdOut), execState) }
        ?: execState.stdOut?.transferTo(OutputStream.nullOutputStream())
    // Ensure that stderr completes before checking the exit value of the program.
    stdErrFuture?.get()
    // The timeout covers only the wait for exit, after both streams have been consumed; output
    // handling itself is not bounded by it.
    val exitValue = try {
        // The future completes when the command exits; a timeout destroys the command instead of
        // leaving it running.
        execState.future.get(runOptions.timeout.toMillis(), TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
        // An ExecutionException here means an in-JVM tool threw, so its exit value is reported as
        // 1 and its stack trace stands in for STDERR.
        throw SubprocessFailed(
            command,
            arguments.toList(),
            1,
            // The command threw instead of exiting, so report 1 as the exit value and the stack trace as the stderr
            e.cause!!.stackTraceToString().splitToLineList()
        )
    } catch (e: TimeoutException) {
        stdErrCollector?.logError("${dir().normalize()}$ ${execState.cmdAsString}: Timed out after ${runOptions.timeout}")
        // A timeout surfaces as TimeoutException, not SubprocessFailed, so handlers for
        // SubprocessFailed do not see it.
        execState.destroy()
        throw TimeoutException("Sub-process timed out: ${execState.cmdAsString}")
    }
    // Any non-zero exit value counts as failure.
    if (exitValue != 0) {
        val fmtCmd = "${dir().normalize()}$ ${execState.cmdAsString}: Exited with error code $exitValue"
        stdErrCollector?.logError(fmtCmd)
        throw SubprocessFailed(
            command,
            arguments.toList(),
            exitValue,
            stdErrCollector?.asyncCollectLines?.get() ?: listOf("<redirected>")
        )
    }
}

/**
 * Runs processor on stream and then drains what it left unread. If the processor throws, the
 * command is destroyed before the error propagates.
 */
private fun sendStreamToProcessorAndSkipRemaining(
    processor: (InputStream) -> Unit,
    stream: InputStream,
    execState: ExecState
) {
    try {
        signalBlocking { processor(stream) }
    } catch (e: Throwable) {
        // A processor that throws stops the command too, so the caller isn't left waiting for a
        // child nobody is reading.
        execState.destroy()
        throw e
    }
    try {
        // After the processor returns, anything it did not read is drained so the child never
        // blocks on a full pipe; an IOException here only means the stream is already closed.
        stream.transferTo(OutputStream.nullOutputStream())
    } catch (ignored: IOException) {
    }
}

/**
 * Set up process execution in a new OS [Process].
 *
 * @param command Base command.
 * @param arguments List of arguments to pass to command.
 * @param extraEnvironmentVariables Variables added to the environment of the process.
 * @param usesConsole True if no output of the sub process is processed -- if this is true then the sub process
 *                    inherits the I/O of the JVM, and [ExecState.stdOut] will be null. If it is false then
 *                    [ExecState.stdOut] will pipe STDOUT from the sub process.
 */
private fun Shell.prepareOutOfProcessExecution(
    command: String,
    arguments: MutableList<String>,
    extraEnvironmentVariables: Map<String, String>,
    usesConsole: Boolean
): ExecState {
    // Only absolute command paths are considered for shortening; a relative name is passed through
    // unchanged. A command directly in the shell's directory keeps a ./ so it isn't looked up on PATH.
    val commandAsPath = Path(command).let { if (it.isAbsolute) it else null }
    // With /work as the directory, /work/bin/tool becomes bin/tool and /work/tool becomes ./tool.
    // The short form is used only when it is shorter than the command as given.
    val relativizedCommand = commandAsPath?.let { cmdPath ->
        (dir() / cmdPath)
            .let { it.relativeToOrNull(dir())?.let { rel -> if (rel.parent == null) Path(".", rel.toString()) else rel } ?: it }
            .toString()
            .takeIf { it.length < command.length } // Only use the relativized version if it is shorter.
    } ?: Path(command).toString()

    // Going through /usr/bin/env searches PATH; on Windows cmd.exe /C is used instead, and blank
    // arguments become "" so they aren't lost on its command line.
    val cmd = if (Path("/usr/bin/env").exists()) {
        listOf("/usr/bin/env", relativizedCommand) + arguments
    } else if (CurrentOperatingSystem.isRunningOnWindows()) {
        listOf("cmd.exe", "/C", relativizedCommand) + arguments.map { if (it.isBlank()) "\"\"" else it }
    } else {
        listOf(relativizedCommand) + arguments
    }
    val process = try {
        ProcessBuilder(cmd)
            .directory(dir().toFile())
            .also {
                // Added on top of the inherited environment; a name that is already set is
                // overridden.
                it.environment().putAll(extraEnvironmentVariables)
                if (usesConsole) {
                    // With inherited I/O nothing is piped, so the STDERR stream the collector
                    // reads is empty.
                    it.inheritIO()
                }
            }
            .start()
    } catch (e: IOException) {
        // A permission error at start may come from the command itself or from the JVM's process
        // spawn helper, so both are named in the message.
        if (e.message?.contains("Permission denied") == true) {
            throw IOException(
                "Could not start command line, check that the target binary is +x and if puzzled, check the permissions on jdk/lib/jspawnhelper: ${cmd.joinToString(" ")}",
                e
            )
        }
        throw IOException("Could not start command line: ${cmd.joinToString(" ")}", e)
    }
    // The joined command string is only for logs and messages; arguments containing spaces are
    // shown quoted.
    return ExecState(
        if (usesConsole) null else process.inputStream,
        process.errorStream,
        process.onExit().thenApply { it.exitValue() },
        process::destroy,
        cmd.joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }
    )
}

/**
 * Start [tool], making relative path arguments absolute against the shell's directory as it may be different
 * to the current working directory of the JVM.
 *
 * @param usesConsole True if no output of the tool is processed -- if this is true then [ExecState.stdOut]
 *                    will be null. If it is false then [ExecState.stdOut] will pipe STDOUT from the tool.
 */
private fun Shell.prepareInJVMExecution(
    tool: ToolProvider,
    arguments: MutableList<String>,
    command: String,
    usesConsole: Boolean
): ExecState {
    // Only the tool receives the absolute forms; cmdAsString below keeps the arguments as written.
    val unrelativizedArguments = unrelativizeArguments(arguments)
    if (unrelativizedArguments != arguments) {
        Logger.trace { "Replaced relative file paths with absolute: ${unrelativizedArguments.joinToString(" ")}" }
    }
    if (tool is Trackable) {
        tool.trackProgressWith(progressTracker)
    }
    // The third argument requests captured output, which is the opposite of using the console.
    val toolProviderThread = ToolProviderThread(tool, unrelativizedArguments, !usesConsole)
    // The thread is started only after its streams and exit future are held in the state, so the
    // caller can read them from the start.
    return ExecState(
        if (usesConsole) null else toolProviderThread.stdOut,
        toolProviderThread.stdErr,
        toolProviderThread.exitCodeFuture,
        fun() { toolProviderThread.interrupt() },
        command + " " + arguments.joinToString(" "),
    ).also { toolProviderThread.start() }
}

/**
 * Remove initial environment variables from the argument list and return them.
 */
private fun removeEnvironmentVariables(arguments: MutableList<String>): Map<String, String> {
    // Only leading NAME=value words are taken. For ["A=1", "B=2", "make", "X=3"] this returns
    // {A=1, B=2} and leaves X=3 as an argument.
    return mutableMapOf<String, String>().also { map ->
        while ((arguments.firstOrNull()?.contains('=') ?: false)) {
            // The name ends at the first =, so "A=b=c" sets A to "b=c".
            map[arguments.first().substringBefore('=')] = arguments.first().substringAfter('=')
            arguments.removeFirst()
        }
    }
}

/**
 * Replace any relative paths with absolute ones.
 */
private fun Shell.unrelativizeArguments(arguments: List<String>) =
    arguments.map {
        try {
            // Replace relative paths in arguments, option values after '=' and @-files with absolute paths,
            // since our working directory in the JVM may be different to that of the shell.
            (if (it.isBlank()) {
                it
            } else if (it.startsWith('-') && it.contains('=')) {
                // For "-opt=value" only the part after the first = is tested as a path, e.g.
                // "-o=a=b" tests "a=b"; only that trailing part of the whole argument is rewritten.
                it.split('=').drop(1).joinToString("=")
            } else {
                // For "@args.txt" the path "args.txt" is tested, and the rewrite keeps the @,
                // giving "@" followed by the absolute path.
                it.let { if (it.first() == '@') it.drop(1) else it }
            }).let { argument ->
                (dir() / argument).let { argumentPath ->
                    when {
                        // A "./" argument is made absolute even if the file doesn't exist yet, so
                        // a tool can create outputs there.
                        argument.startsWith("./") -> it.removeSuffix(argument) +
                            argumentPath.normalize().toAbsolutePath().toString()
                        // Other arguments are rewritten only if they name something that exists
                        // relative to the shell's directory.
                        argumentPath.exists() -> it.removeSuffix(argument) +
                            argumentPath.normalize().toAbsolutePath().toString()
                        else -> it
                    }
                }
            }
        } catch (ignored: InvalidPathException) {
            // A word that is not a valid path is passed through unchanged.
            it
        }
    }

/**
 * Looks up an installed ToolProvider by name; null means the command runs as a separate process.
 */
private fun findToolProvider(command: String): ToolProvider? = ToolProvider.findFirst(command).orElse(null)

private fun handleLineOutput(line: RunLine, processOutput: InputStream, handlers: List<RunLine.HandlerAndSpec>) {
    check(handlers.isNotEmpty()) { "Commands that inherit I/O should be never get here." }
    // One handler reads the stream directly; with several, each gets its own thread fed a copy of
    // every chunk.
    handlers.singleOrNull()?.let { it.handler(processOutput) }
        ?: run {
            // Several handlers: copy the output to a thread per handler
            val commandName = Path(line.args[0]).fileName
            // Each handler thread is started before copying begins so it can consume its pipe
            // while data is written.
            val handlerThreads = handlers.map {
                OutputHandlerThread(it.spec, commandName.toString(), it.handler).apply { start() }
            }.toMutableSet()
            try {
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                do {
                    val read = processOutput.read(buf)
                    when {
                        read == -1 -> break
                        else ->
                            with(handlerThreads.iterator()) {
                                while (hasNext()) {
                                    val handlerThread = next()
                                    // A handler thread that has finished or whose pipe fails is
                                    // dropped so the rest still get the remaining output.
                                    if (!handlerThread.isAlive) {
                                        remove()
                                    } else {
                                        try {
                                            handlerThread.writeSide.write(buf, 0, read)
                                        } catch (e: IOException) {
                                            remove()
                                            Logger.debug(e, "Took IOException whilst sending data to shell run redirect handler")
                                        }
                                    }
                                }
                            }
                    }
                } while (true)
                // Output is finished only after every handler thread has ended, so results such as
                // return values are complete when this returns.
                handlerThreads.forEach {
                    it.writeSide.close()
                    // Closing each write side signals end of output; join(0) waits without limit
                    // for the handler to finish.
                    it.join(0L)
                }
            } finally {
                // Closed even if copying throws, so the child sees a broken pipe instead of
                // blocking.
                processOutput.close()
            }
        }
}

/**
 * Copies this stream to [p], opened with [opts]. If the stream has no data the file isn't opened at all,
 * so it is neither created nor truncated.
 *
 * @return Number of bytes written.
 */
private fun InputStream.copyToPath(p: Path, opts: Array<StandardOpenOption>): Long {
    // Pushback lets one byte be peeked without losing it, so an empty stream never opens the file:
    // a target is neither created nor truncated when the command writes nothing.
    val pushbackInputStream = PushbackInputStream(this)
    pushbackInputStream.read().let {
        // Zero bytes means the file is left exactly as it was, even when the redirect is > rather
        // than >>.
        if (it == -1) return 0
        pushbackInputStream.unread(it)
        return Files.newOutputStream(p, *opts).buffered().use {
            pushbackInputStream.transferTo(it)
        }
    }
}
