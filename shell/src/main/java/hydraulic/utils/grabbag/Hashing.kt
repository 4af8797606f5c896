package hydraulic.utils.grabbag

import net.jpountz.xxhash.XXHashFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.absoluteValue

/**
 * The fastest pure-Java instance, avoiding native code; the hash values match the other XXH64
 * instances.
 */
private val xxHashFactory: XXHashFactory = XXHashFactory.fastestJavaInstance()

/** Standard XXH64 with seed 0. */
fun xxhash64(bytes: ByteArray): Long = xxHashFactory.hash64().hash(bytes, 0, bytes.size, 0L)

/** Passes the file's contents to [update] one buffer at a time: the buffer and how many bytes of it were read. */
internal fun Path.forEachBlock(update: (ByteArray, Int) -> Unit) {
    // The 256 KiB buffer is reused for every block, so [update] must use only the first n bytes
    // and must not keep buf.
    Files.newInputStream(this).use { input ->
        val buf = ByteArray(256 * 1024)
        while (true) {
            val n = input.read(buf)
            // read returns -1 at end of stream; otherwise it blocks until at least one byte is
            // read.
            if (n < 0) break
            update(buf, n)
        }
    }
}

/** A fast, stable digest of the file's contents (XXH64, as 16 hex digits). */
fun Path.fingerprint(): String {
    xxHashFactory.newStreamingHash64(0L).use { hash ->
        forEachBlock { buf, n -> hash.update(buf, 0, n) }
        // %016x zero-pads to exactly 16 hex digits; negative values print as their two's
        // complement.
        return "%016x".format(hash.value)
    }
}

/** A fast, stable digest of the string's UTF-8 bytes (XXH64, as 16 hex digits). */
fun String.fingerprint(): String = "%016x".format(xxhash64(toByteArray(Charsets.UTF_8)))

/**
 * A colour derived from the hash of this object, stable between runs for values with stable hash codes (numbers, strings).
 * Returns hue in 0..359 and saturation and lightness in 0..1, dark enough for white text on top.
 */
fun Any?.hashToHSLColor(): Triple<Int, Double, Double> {
    // A null receiver hashes the text "null", so it too gets a fixed colour.
    val hash = xxhash64(toString().toByteArray(Charsets.UTF_8))
    // Long % keeps the dividend's sign, hence absoluteValue: e.g. -725 % 360 = -5, giving hue 5.
    val hue = (hash % 360).absoluteValue.toInt()
    // One byte scaled to 0..1 puts saturation in 0.5..0.8; lightness below lands in 0.25..0.40.
    val saturation = 0.5 + ((hash ushr 16) and 0xFF) / 255.0 * 0.3
    val lightness = 0.25 + ((hash ushr 24) and 0xFF) / 255.0 * 0.15
    return Triple(hue, saturation, lightness)
}

/** Marks code that can't be reached unless there's a bug. */
fun unreachable(msg: Any? = null): Nothing =
    throw IllegalStateException(if (msg != null) "Unreachable: $msg" else "Unreachable code was reached")
