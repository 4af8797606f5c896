package hydraulic.conveyor.config.models

import hydraulic.utils.error.UserError
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readBytes
import kotlin.math.abs

/** A square app icon image of [size] x [size] pixels. */
class Icon(val path: Path, val size: Int) {
    /**
     * Decoding happens on first use, so an undecodable file fails only then, with
     * IllegalStateException.
     */
    val image: BufferedImage by lazy { checkNotNull(ImageIO.read(path.toFile())) { "Can't decode $path" } }

    // Used in cache keys, so it changes with the file's content.
    override fun toString(): String {
        // The whole file is read on every call. Only the first 8 digest bytes are kept, giving 16
        // hex characters.
        val hash = MessageDigest.getInstance("SHA-256").digest(path.readBytes()).take(8).joinToString("") { "%02x".format(it) }
        return "${path.fileName} (${size}x$size, $hash)"
    }

    companion object {
        /** Every image in [dir] that can be decoded, smallest first. Other files (such as SVGs) are skipped. */
        fun loadFrom(dir: Path): List<Icon> = dir.listDirectoryEntries().filter { it.isRegularFile() }.mapNotNull { file ->
            val (width, height) = imageSize(file) ?: return@mapNotNull null
            if (width != height)
                throw UserError("Icons must be square, but ${file.fileName} is ${width}x$height.")
            Icon(file, width)
        }.sortedBy { it.size }

        private fun imageSize(file: Path): Pair<Int, Int>? = ImageIO.createImageInputStream(Files.newInputStream(file))?.use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
            try {
                reader.input = input
                // Only the first image in the file (index 0) is measured.
                reader.getWidth(0) to reader.getHeight(0)
            } finally {
                reader.dispose()
            }
        }
    }
}

/** The icon closest in size to [size], the larger one on a tie. */
fun findNearestSize(icons: List<Icon>, size: Int): Icon {
    UserError.verify(icons.isNotEmpty(), "No icons are available.")
    // With sizes 16 and 32 and a request for 24, both are 8 away, so the 32 icon is chosen.
    return icons.minWith(compareBy<Icon> { abs(it.size - size) }.thenByDescending { it.size })
}

/**
 * Without this name, the extension and the top-level function would both compile to
 * findNearestSize(List, int) and clash.
 */
@JvmName("nearestSizeIn")
fun List<Icon>.findNearestSize(size: Int): Icon = findNearestSize(this, size)
