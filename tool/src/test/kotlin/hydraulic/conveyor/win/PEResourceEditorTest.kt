/*
 * Builds a minimal PE executable with the mingw tools and uses PEResourceEditor to replace its
 * manifest and set an icon. It then reloads the file to check both values and the PE checksum
 * through jsign's PEFile. The editor works on one FileChannel in order: loadFrom reads the
 * resources, the properties are set, and saveTo writes back through the same channel.
 */
package hydraulic.conveyor.win

import net.jsign.pe.PEFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.io.path.writeText

class PEResourceEditorTest {
    @TempDir
    lateinit var dir: Path

    /** A tiny Windows EXE that holds only a manifest resource, made with Debian's binutils-mingw-w64-x86-64. */
    private fun makeEXE(): Path {
        dir.resolve("app.manifest").writeText("""<assembly xmlns="urn:schemas-microsoft-com:asm.v1" manifestVersion="1.0"/>""")
        // Declares resource 1 of type 24, the manifest resource type, taken from app.manifest.
        dir.resolve("app.rc").writeText("1 24 \"app.manifest\"\n")
        // The entry point only returns, which is enough to link an executable.
        dir.resolve("start.s").writeText(".globl start\nstart:\n ret\n")
        for (command in listOf(
            "x86_64-w64-mingw32-windres --preprocessor=cpp app.rc -O coff -o res.o",
            "x86_64-w64-mingw32-as start.s -o start.o",
            "x86_64-w64-mingw32-ld -e start -s start.o res.o -o app.exe"
        )) {
            // Arguments are split on single spaces, so none may contain a space. stderr is merged
            // in so a failure message carries the tool's output.
            val process = ProcessBuilder(command.split(' ')).directory(dir.toFile()).redirectErrorStream(true).start()
            val output = process.inputStream.readAllBytes().decodeToString()
            // A non-zero exit throws IllegalStateException with the command and its output.
            check(process.waitFor() == 0) { "$command failed: $output" }
        }
        return dir.resolve("app.exe")
    }

    /** An ICO file holding one PNG image per size. */
    private fun ico(vararg sizes: Int): ByteArray = ByteArrayOutputStream().also { out ->
        val writer = ImageIO.getImageWritersByFormatName("ICO").next()
        // BI_PNG compression stores each image inside the ICO as a PNG.
        val png = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionType = "BI_PNG" }
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            // Images are appended in the order the sizes are given.
            writer.prepareWriteSequence(null)
            for (size in sizes)
                writer.writeToSequence(IIOImage(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), null, null), png)
            writer.endWriteSequence()
        }
    }.toByteArray()

    @Test
    fun `an icon and a manifest are set on an EXE and read back`() {
        val exe = makeEXE()
        val manifest = """<assembly xmlns="urn:schemas-microsoft-com:asm.v1" manifestVersion="1.0"><application/></assembly>"""
        // Larger than the original resource section, so the section has to move to the end of the file.
        val icon = ico(16, 32, 256)
        FileChannel.open(exe, READ, WRITE).use { file ->
            val editor = PEResourceEditor.loadFrom(file)
            // The existing manifest is readable, and the executable starts with no icons.
            assertTrue(editor.manifest.contains("manifestVersion=\"1.0\"/>"))
            assertEquals(emptyList<ByteBuffer>(), editor.icons)
            editor.manifest = manifest
            editor.icons = listOf(ByteBuffer.wrap(icon))
            // saveTo writes through the same channel, which was opened for both reading and
            // writing.
            editor.saveTo(file)
        }
        FileChannel.open(exe, READ).use { file ->
            val editor = PEResourceEditor.loadFrom(file)
            assertEquals(manifest, editor.manifest)
            // The icon is rebuilt from the group directory and its images, so it reads back as the same images.
            val input = ImageIO.createImageInputStream(ByteArrayInputStream(editor.icons.single().array()))
            val reader = ImageIO.getImageReaders(input).next().apply { setInput(input) }
            assertEquals(listOf(16, 32, 256), (0 until reader.getNumImages(true)).map { reader.getWidth(it) })
            // Rewinds the channel so PEFile reads from the start of the file.
            file.position(0)
            val pe = PEFile(file)
            // The header checksum must equal a freshly computed one, which shows that saveTo
            // rewrote it after editing.
            assertEquals(pe.computeChecksum(), pe.checkSum)
        }
    }
}
