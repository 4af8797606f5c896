package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/** Returns this path if it exists, or throws an [ExtendedNoSuchFileException] that says why it was [requiredBecause]. */
@Throws(ExtendedNoSuchFileException::class)
fun Path.assertExists(requiredBecause: String?): Path {
    if (!exists()) throw ExtendedNoSuchFileException(this, requiredBecause)
    return this
}

/** Throws unless [path] is an existing regular file. */
fun assertIsFile(path: Path): Path {
    if (!path.exists()) throw NoSuchFileException(path.toString())
    if (!path.isRegularFile()) throw IOException("Expected a regular file but $path is ${if (path.isDirectory()) "a directory" else "not a file"}")
    return path
}

/** Copies a resource found relative to this class (or absolute if it starts with '/') to [dest], replacing what's there. */
fun Class<*>.copyResourceTo(resource: String, dest: Path) {
    // getResourceAsStream gives null when the resource is absent. That becomes an exception naming
    // the class it was looked up from.
    val stream = getResourceAsStream(resource) ?: throw IllegalStateException("Resource $resource not found relative to $name")
    stream.use { Files.copy(it, dest, StandardCopyOption.REPLACE_EXISTING) }
}

/** Returns the only entry of this directory, e.g. the single top level directory of an unpacked archive. */
fun Path.getSingleEntry(): Path {
    // Two entries are enough to tell none, one and many apart without listing a large directory.
    // Closing the stream releases the directory handle.
    val entries = Files.list(this).use { it.limit(2).toList() }
    check(entries.size == 1) {
        if (entries.isEmpty()) "Directory $this is empty, expected a single entry" else "Directory $this has more than one entry, expected a single entry"
    }
    return entries.single()
}

/** Reads the whole file from offset 0, whatever the channel's position, into a heap buffer with position 0 and limit = size. */
fun readToByteBuffer(ch: FileChannel): ByteBuffer {
    val size = ch.size()
    // A heap buffer is indexed by Int, so files larger than Int.MAX_VALUE bytes are refused.
    require(size <= Int.MAX_VALUE) { "File too large to read into a buffer: $size bytes" }
    val buf = ByteBuffer.allocate(size.toInt())
    while (buf.hasRemaining()) {
        // Positional reads leave the channel's own position untouched. If the file ends early, for
        // example because it shrank, reading stops with fewer than size bytes.
        if (ch.read(buf, buf.position().toLong()) < 0) break
    }
    // After flip, position is 0 and limit is the number of bytes actually read.
    return buf.flip()
}

/** Reads the whole file into a heap buffer. */
fun readToByteBuffer(p: Path): ByteBuffer = ByteBuffer.wrap(Files.readAllBytes(p))

/** Every path under this directory, recursively, excluding the directory itself. */
fun Path.subTree(): List<Path> = Files.walk(this).use { s -> s.filter { it != this }.toList() }
