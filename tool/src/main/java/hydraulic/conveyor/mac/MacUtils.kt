/*
 * Computes a file's digest by streaming its bytes through a MessageDigest, so the whole file is
 * never held in memory.
 */
package hydraulic.conveyor.mac

import hydraulic.kotlin.utils.assertIsFile

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

/** Hashes the contents of this file with the given digest algorithm. */
fun Path.digestToByteArray(algorithm: String): ByteArray {
    assertIsFile(this)
    return DigestInputStream(
        Files.newInputStream(this).buffered(),
        MessageDigest.getInstance(algorithm)
    ).use { stream ->
        stream.copyTo(OutputStream.nullOutputStream())
        stream.messageDigest.digest()
    }
}
