package hydraulic.shell

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.os.CurrentOperatingSystem

/**
 * Exception emitted when a subprocess returns a failure exit code.
 *
 * Exit codes caused by certain Unix signals are translated to a descriptive error message.
 */
class SubprocessFailed internal constructor(val command: String, val arguments: List<String>, val errorCode: Int, val stdErrLastLines: List<String>) : Exception(createMessage(errorCode, command, stdErrLastLines)) {

    private companion object {
        // Names of the signals 1 to 31, indexed by signal number minus one.
        private val SIGNAL_NAMES = """SIGHUP SIGINT SIGQUIT SIGILL SIGTRAP SIGABRT SIGBUS SIGFPE SIGKILL SIGUSR1 SIGSEGV SIGUSR2 SIGPIPE SIGALRM SIGTERM SIGSTKFLT SIGCHLD SIGCONT SIGSTOP SIGTSTP SIGTTIN SIGTTOU SIGURG SIGXCPU SIGXFSZ SIGVTALRM SIGPROF SIGWINCH SIGIO SIGPWR SIGSYS""".split(' ')

        fun createMessage(errorCode: Int, commandLine: String, output: List<String>?): String {
            var msg = "Returned non-zero exit code $errorCode"
            if(!CurrentOperatingSystem.isRunningOnWindows()) {
                // Exit codes above 128 mean the process was terminated by signal (code - 128).
                when(errorCode) {
                    // 127 falls below the signal range and is matched first as the shell's code
                    // for a missing command.
                    127 -> msg = "Command not found (exit code 127)"
                    129 -> msg = "Controlling terminal was closed (SIGHUP)"
                    130 -> msg = "Interrupted via Ctrl-C (SIGINT)"
                    132 -> msg = "Crashed due to executing an illegal instruction (SIGILL)"
                    135 -> msg = "Crashed due to inability to access mmapped file, possibly out of disk space? (SIGBUS)"
                    137 -> msg = "Killed by the operating system, possible out-of-memory condition (SIGKILL)"
                    139 -> msg = "Crashed due to segmentation fault (SIGSEGV)"
                    143 -> msg = "Received termination request (SIGTERM)"
                    in (128 + 1)..(128+31) -> {
                        val signalNumber = errorCode - 128
                        // The specific cases above are matched first, so only signals without
                        // their own message use the generic name.
                        msg = "Received signal ${SIGNAL_NAMES[signalNumber - 1]}"
                    }
                }
            }

            // The last stderr lines go after the message, each on its own line.
            if(output != null) msg += System.lineSeparator() + output.joinToLines()

            // trimEnd removes trailing line breaks left when the stderr lines are empty.
            return (commandLine + ": " + msg).trimEnd()
        }
    }
}
