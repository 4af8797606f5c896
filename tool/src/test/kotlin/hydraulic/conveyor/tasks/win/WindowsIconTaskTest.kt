/*
 * Writes square PNGs in seven sizes, runs WindowsIconTask on a minimal config, and reads the
 * results back through ImageIO. Of the inputs, the ICO keeps only the 16, 32, 64 and 256 sizes.
 * The 150 and 44 images come back as separate logo files.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.loadAppConfig
import hydraulic.factory.builds.Build
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.writeText

class WindowsIconTaskTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the icons of the sizes Windows uses become an ICO file, next to the logos`() {
        // The 512 image is given but left out of the ICO, and 44 and 150 appear only as logos.
        for (size in listOf(16, 32, 44, 64, 150, 256, 512))
            ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("icon-$size.png").toFile())
        val conf = dir.resolve("conveyor.conf").apply {
            writeText("""app { vendor = Acme, fsname = sample, version = 1, site.base-url = "https://example.com/sample/", icons = [ "icon-*.png" ] }""")
        }
        val appConfig = loadAppConfig(conf, null, null)
        val build = object : Build {
            override val originDirectory = dir
            override val cacheDirectory: Path = dir.resolve("cache")
        }
        // The task is built directly with the build and config rather than looked up through the
        // build.
        val task = WindowsIconTask(ConveyorBuild(build, appConfig), appConfig)

        val input = ImageIO.createImageInputStream(task.result.toFile())
        // Takes the first ImageIO reader that recognises the file, so an ICO reader must be on the
        // classpath or next() throws.
        val reader = ImageIO.getImageReaders(input).next().apply { setInput(input) }
        // getNumImages(true) scans the whole file, so every stored image is counted.
        assertEquals(listOf(16, 32, 64, 256), (0 until reader.getNumImages(true)).map { reader.getWidth(it) })
        assertEquals(150, ImageIO.read(task.logo150x150.toFile()).width)
        assertEquals(44, ImageIO.read(task.logo44x44.toFile()).width)
    }
}
