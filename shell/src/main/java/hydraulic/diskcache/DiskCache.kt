package hydraulic.diskcache

import hydraulic.utils.grabbag.fingerprint
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A directory per key under [root], kept between runs. The key text can be anything; the directory is named after its hash,
 * and the key is written beside it in a `.key` file for people looking at the cache.
 *
 * [edit] holds an exclusive lock on the key for the duration of the block, both within this process and against other
 * processes using the same cache, so two runs never read or write an entry at the same time.
 */
class DiskCache(val root: Path) {
    /**
     * Keyed by the hashed directory name. Entries are never removed, so the map holds one lock for
     * every distinct key used in this process.
     */
    private val inProcessLocks = ConcurrentHashMap<String, ReentrantLock>()

    /** The directory that [key] maps to. It may not exist yet. */
    private fun pathFor(key: String): Path = root.resolve(key.fingerprint())

    /** Runs [block] with the directory for [key], created if needed, while holding the key's lock, and returns its result. */
    fun <T> edit(key: String, block: (Path) -> T): T {
        val dir = pathFor(key)
        // File locks are held per JVM, and a second lock on the same file from this process throws
        // OverlappingFileLockException. Threads therefore queue on this lock before taking the
        // file lock.
        val lock = inProcessLocks.computeIfAbsent(dir.fileName.toString()) { ReentrantLock() }
        return lock.withLock {
            Files.createDirectories(dir)
            // The lock and key files sit beside the entry directory, so they never mix with the
            // contents block sees.
            FileChannel.open(dir.resolveSibling("${dir.fileName}.lock"), CREATE, WRITE).use { channel ->
                channel.lock().use {
                    val keyFile = dir.resolveSibling("${dir.fileName}.key")
                    // The key file is written under both locks, so two runs never race to create
                    // it.
                    if (!Files.exists(keyFile)) Files.writeString(keyFile, key)
                    block(dir)
                }
            }
        }
    }
}
