package hydraulic.shell.impl

import hydraulic.shell.Shell
import hydraulic.utils.grabbag.fingerprint
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Hashes the file at [path] with the named [MessageDigest] algorithm and returns lowercase hex, or with
 * [Shell.FINGERPRINT] (contents) or [Shell.FINGERPRINT_METADATA] (size and modification time).
 */
internal fun Shell.hashImpl(algorithm: String, path: Path): String {
    val file = dir().resolve(path)
    return when (algorithm) {
        Shell.FINGERPRINT -> file.fingerprint()
        Shell.FINGERPRINT_METADATA -> "${Files.size(file)}/${Files.getLastModifiedTime(file).toMillis()}".fingerprint()
        else -> {
            val digest = MessageDigest.getInstance(algorithm)
            Files.newInputStream(file).use { input ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            HexFormat.of().formatHex(digest.digest())
        }
    }
}
