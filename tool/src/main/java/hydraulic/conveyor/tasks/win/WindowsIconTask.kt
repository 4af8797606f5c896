/*
 * Builds the Windows icon artifact. convert writes the resolved icons of the allowed sizes into
 * one ICO file with PNG-compressed entries. build also copies the icons nearest 150px and 44px
 * into the shell directory as PNG logos. The logo150x150 and logo44x44 getters resolve those names
 * beside result.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.io.OutputStream
import java.nio.file.Path
import kotlin.io.path.copyTo

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Converts the configured icons into a Windows ICO file and copies the 150px and 44px PNG logos next to it.
 */
@WindowsScope
class WindowsIconTask(build: ConveyorBuild, appConfig: AppConfig) :
    AbstractIconConversionTask(build, appConfig, "windows", "ico", version = 1) {
    /**
     * Only icons whose size exactly matches one of these survive loadIcons, so a 48px icon is
     * dropped, not resized.
     */
    private val sizes = arrayOf(16,32,64,128,256)
    override fun build(shell: Shell) {
        super.build(shell)
        val icons = fetchIconsTask.resolved
        val logo150 = icons.findNearestSize(150).path
        // The copy is named .png, so the source must already be a PNG.
        UserError.verify(logo150.fileName.toString().endsWith(".png"), "Icons must be PNG files.")

        val logo44 = icons.findNearestSize(44).path
        UserError.verify(logo44.fileName.toString().endsWith(".png"), "Icons must be PNG files.")

        logo150.copyTo(shell.dir().resolve("logo150.png"))
        logo44.copyTo(shell.dir().resolve("logo44.png"))
    }

    val logo150x150: Path
        get() =
            result.parent.resolve("logo150.png")

    val logo44x44: Path
        get() =
            result.parent.resolve("logo44.png")

    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        val loadedIcons = loadIcons(icons)

        // Counted after filtering, so only listed sizes count, and more than eight entries
        // requires repeated sizes.
        UserError.verify(
            loadedIcons.size <= 8,
            "There are too many icons provided of the same size." +
                    " The ICO format doesn't support this." +
                    " Please change your input definition to remove excess icons."
        )

        // next() throws if no ICO writer is registered with ImageIO.
        val writer = ImageIO.getImageWritersByFormatName("ICO").next()
        ImageIO.createImageOutputStream(resultFile).use { output ->
            writer.output = output

            // Force compression
            val defaultWriteParam = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionType = "BI_PNG"
            }

            // The sequence must be prepared, filled and ended in this order, and the entries
            // appear in ascending size order from loadIcons.
            writer.prepareWriteSequence(null)
            loadedIcons.forEach { icon -> writer.writeToSequence(icon, defaultWriteParam) }
            writer.endWriteSequence()
        }
    }

    private fun loadIcons(icons: List<Icon>): List<IIOImage> =
        icons.sortedBy { it.size }.filter { it.size in sizes }
            .map { icon -> IIOImage(icon.image, null, null) }
}
