/*
 * Builds the MSIX install stub executable. A bundled exe is copied to dest, its icon and two PNG
 * resources are replaced through PEResourceEditor, and two placeholder tokens in its bytes are
 * overwritten with the App Installer URL and a shell launch URI. Both steps share one read-write
 * channel, and the token pass reads the file only after saveTo has written the edited resources.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.findBytesInBuffer
import hydraulic.kotlin.utils.assertIsFile
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.utils.error.UserError

import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE

import kotlin.io.path.extension

import org.tinylog.kotlin.Logger

fun generateMSIXStub(dest: Path, logos: List<Path>, appInstallerURL: URI, identityName: String, publisherX500Name: String, iconFile: Path) {
    logos.forEach { assertIsFile(it) }
    assertIsFile(iconFile)
    // Only .ico is accepted because the icon setter parses the file as an ICO directory.
    require(iconFile.extension == "ico")
    copyResourceTo(Conveyor::class.java, "/launchers/windows/amd64/MSIXInstallStub.exe", dest)
    FileChannel.open(dest, READ, WRITE).use { file ->
        insertLogosIntoFile(file, logos, iconFile)
        substituteTokens(file, appInstallerURL, identityName, publisherX500Name)
    }
}

private fun substituteTokens(file: FileChannel, appInstallerURL: URI, identityName: String, publisherX500Name: String): Int {
    val familyName = MSIXManifest.computeFamilyName(publisherX500Name, identityName)
    // With family name F and application id A, this gives shell:appsFolder\F!A.
    val launchURI = "shell:appsFolder\\${familyName}!${MSIXManifest.applicationId(identityName)}"

    Logger.debug("Substituting tokens into MSIX stub:\nAppInstaller URL: $appInstallerURL\nLaunch URL: $launchURI")
    val buf: ByteBuffer = readToByteBuffer(file)

    val appInstallerToken = "APPINSTALLER_URI".toByteArray()
    val appInstallerSlot = buf.findBytesInBuffer(appInstallerToken)
        ?: throw IllegalStateException("Couldn't locate token 1 in msix stub.")
    appInstallerSlot.limit(appInstallerSlot.limit()+1024)
    // The URL and its zero terminator must fit in the 1024 bytes. A 1023 byte URL fills them
    // exactly, and anything longer is rejected.
    val appInstallerURLBytes = appInstallerURL.toASCIIString().toByteArray()
    // The view above grows by 1024 bytes past the token, which must hold the URL and its terminator.
    UserError.verify(appInstallerURLBytes.size < 1024, "Download site URL is too long to encode into the MSIX stub.")
    appInstallerSlot.put(appInstallerURLBytes)
    appInstallerSlot.put(0)  // zero terminate

    val launchToken = "LAUNCH_URI".toByteArray()
    val launchSlot = buf.findBytesInBuffer(launchToken)
        ?: throw IllegalStateException("Couldn't locate token 2 in msix stub.")
    launchSlot.limit(launchSlot.limit()+2048)
    launchSlot.put(launchURI.toByteArray())
    launchSlot.put(0)
    // Writes the patched buffer back over the file from offset 0 and returns the count of bytes
    // written.
    return file.write(buf, 0)
}

private fun insertLogosIntoFile(file: FileChannel, logos: List<Path>, icon: Path) {
    // The two logos replace PNG resources 0 and 1, in list order.
    require(logos.size == 2) { "Must have exactly two logo resolutions at the moment." }
    PEResourceEditor.loadFrom(file).apply {
        icons = listOf(readToByteBuffer(icon))
        for ((i, logo) in logos.withIndex())
            replaceResource("PNG", i, readToByteBuffer(logo))
        saveTo(file)
    }
}
