package hydraulic.conveyor.app

import hydraulic.utils.error.UserError

fun askPassphrase(msg: String): String? {
	val console = System.console()
	UserError.verifyNotNull(console, "To enter a passphrase you must have an attached console. Check for accidental redirection of Conveyor's output, or use the --passphrase flag.")
	// A null from readPassword, such as at end of input, and a blank entry both give null.
	val result = console.readPassword(msg)?.let { String(it) } ?: return null
	return result.ifBlank { null }
}
