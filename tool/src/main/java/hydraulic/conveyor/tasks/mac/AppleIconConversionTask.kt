package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.utils.error.UserError

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import javax.imageio.ImageIO
import kotlin.io.path.readBytes

/**
 * Converts the configured icons into a macOS .icns file: the "icns" header then one chunk of PNG data per icon type.
 */
@MacScope
class AppleIconConversionTask(build: ConveyorBuild, appConfig: AppConfig) :
    AbstractIconConversionTask(build, appConfig, "mac", "icns", 1) {

    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        val chunks = ByteArrayOutputStream()
        val out = DataOutputStream(chunks)
        for (icon in icons.sortedBy { it.size }) {
            // Icons whose size has no ICNS chunk type are skipped without error.
            val types = chunkTypes[icon.size] ?: continue
            val png = pngBytes(icon)
            // The same PNG is written once per type for its size, so a 32 px icon appears twice.
            for (type in types) {
                out.writeBytes(type)
                // The length counts the 4-byte type and this 4-byte field. A 1000-byte PNG gives a
                // length of 1008.
                out.writeInt(8 + png.size)
                out.write(png)
            }
        }
        // This fails when the list is empty or every size was unsupported.
        UserError.verify(
            chunks.size() > 0,
            "None of your app.mac.icons has a size macOS icons support (${chunkTypes.keys.joinToString()})."
        )
        DataOutputStream(resultFile).run {
            writeBytes("icns")
            // The total length includes this 8-byte header. One 1008-byte chunk gives 1016.
            writeInt(8 + chunks.size())
            chunks.writeTo(this)
            flush()
        }
    }

    // PNG files are stored as they are; other images are encoded to PNG first.
    private fun pngBytes(icon: Icon): ByteArray {
        val bytes = icon.path.readBytes()
        // Files shorter than 8 bytes, or not starting with the PNG signature, are re-encoded from
        // icon.image.
        if (bytes.size >= 8 && bytes.copyOf(8).contentEquals(PNG_SIGNATURE))
            return bytes
        return ByteArrayOutputStream().also { ImageIO.write(icon.image, "png", it) }.toByteArray()
    }

    private companion object {
        val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)

        // Icon size in pixels to the ICNS chunk types holding PNG data of that size (plain and @2x retina types).
        val chunkTypes = mapOf(
            16 to listOf("icp4"),
            32 to listOf("icp5", "ic11"),
            64 to listOf("icp6", "ic12"),
            128 to listOf("ic07"),
            256 to listOf("ic08", "ic13"),
            512 to listOf("ic09", "ic14"),
            1024 to listOf("ic10"),
        )
    }
}
