package hydraulic.conveyor.app

import java.nio.ByteBuffer

import org.jetbrains.annotations.VisibleForTesting

fun findTokenSliceInBuffer(binary: ByteBuffer, token: String, bufferSpace: Int): ByteBuffer {
	// Locate the token and return a slice of bufferSpace bytes starting at it.
	val tokenBytes = token.toByteArray()
	val tokenSlice = binary.findBytesInBuffer(tokenBytes)
	tokenSlice ?: throw IllegalArgumentException("Could not locate $token in launcher byte buffer.")
	// Widening the limit to bufferSpace bytes past the token start throws if that passes the
	// buffer's capacity.
	return tokenSlice
		.limit(tokenSlice.position() + bufferSpace)
}

@VisibleForTesting
fun ByteBuffer.findBytesInBuffer(bytesToSearchFor: ByteArray): ByteBuffer? {
	// The last start index is limit minus the token length; a token longer than the limit gives an
	// empty range and null.
	for (idx in 0..limit() - bytesToSearchFor.size) {
		var allBytesMatch = true
		for (b in bytesToSearchFor.indices) {
			if (get(idx + b) != bytesToSearchFor[b]) {
				allBytesMatch = false
				break
			}
		}
		if (allBytesMatch) {
			// The slice shares bytes with the original buffer, but the original's position and
			// limit are left unchanged.
			return duplicate().position(idx).limit(idx + bytesToSearchFor.size)
		}
	}
	return null;
}

fun String.xmlEscapeForAttribute() = this
	.replace("&", "&amp;")
	.replace("\"", "&quot;")
	.replace("<", "&lt;")
	.replace(">", "&gt;")
	.replace("'", "&apos;")

/**
 * Escape a string such that it can be safely concatenated inside a PowerShell string surrounded by double quotes. This
 * ensures that the content of the string CANNOT be parsed by PowerShell as an expression, ie: no parsing of dollar signs
 * (as variables) or quotes (as nested strings), etc.
 */
fun String.powerShellQuoteAndEscape(): String = this.replace("`", "``").replace("\"", "\\`\"").replace("$", "`$")
