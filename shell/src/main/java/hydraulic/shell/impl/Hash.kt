package hydraulic.shell.impl

import hydraulic.shell.Shell
import hydraulic.utils.grabbag.fingerprint
import hydraulic.utils.grabbag.forEachBlock
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Hashes the file at [path] with the named [MessageDigest] algorithm and returns lowercase hex, or with
 * [Shell.FINGERPRINT] (contents) or [Shell.FINGERPRINT_METADATA] (size and modification time).
 */
internal fun Shell.hashImpl(algorithm: String, path: Path): String {
    // An absolute path is used as is; a relative one is taken from the shell's directory.
    val file = dir().resolve(path)
    return when (algorithm) {
        Shell.FINGERPRINT -> file.fingerprint()
        // Changes to the contents that keep the same size and modification time give the same
        // result.
        Shell.FINGERPRINT_METADATA -> "${Files.size(file)}/${Files.getLastModifiedTime(file).toMillis()}".fingerprint()
        else -> {
            // An unknown algorithm name throws NoSuchAlgorithmException.
            val digest = MessageDigest.getInstance(algorithm)
            file.forEachBlock { buf, n -> digest.update(buf, 0, n) }
            HexFormat.of().formatHex(digest.digest())
        }
    }
}
