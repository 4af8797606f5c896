/*
 * Gives typed, read-only access to the Windows packaging settings in a Typesafe Config: the EXE
 * and MSIX manifests, the console flag, code signing, timestamping and updates. Each property is
 * read from the same Config object through shared delegates. Nested sections are wrapped in their
 * own view classes. The manifest classes turn their settings into final XML text.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.app.printables.PrintUtils
import hydraulic.config.getFilePath
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.conveyor.win.MSIXManifestConfigView

import java.nio.file.Path

import javax.security.auth.x500.X500Principal

class WindowsConfig(private val obj: Config): KeyConfig {
    class Manifests(obj: Config) {
        class EXE(obj: Config) {
            private val content by req<String>(obj)
            val codePage by req<String>(obj)

            /**
             * When codePage is "host", content is returned untouched. Otherwise the
             * insertion-point comment is swapped for an element, so "UTF-8" becomes
             * <ws3:activeCodePage>UTF-8</ws3:activeCodePage>.
             */
            fun render(): String {
                return when (codePage) {
                    "host" -> content
                    else -> {
                        // Only UTF-8 is accepted without a warning; the code page is inserted in every non-host case.
                        if (codePage != "UTF-8")
                            PrintUtils.printWarning("Code page '${codePage}' is only supported on Windows 11.")
                        content.replace("<!-- Code page insertion point -->",
                            "<ws3:activeCodePage>${codePage}</ws3:activeCodePage>")
                    }
                }
            }
        }

        class MSIX(obj: Config) : MSIXManifestConfigView(obj) {
            val mimeTypes by req<Config>(obj)

            /**
             * A literal "content" string takes precedence over generated XML, so the principal and
             * executable names are then ignored.
             */
            fun render(x500Principal: X500Principal, guiExecutableNames: Set<String>, cliExecutableNames: Set<String>): String {
                return if (config.hasPath("content"))
                    config.getString("content")
                else
                    toXML(x500Principal, guiExecutableNames, cliExecutableNames)
            }
        }

        val msix by reqAndConvert(obj, ::MSIX)
        val exe by reqAndConvert(obj, ::EXE)
        val validate by req<Boolean>(obj)
    }

    val manifests by req<Manifests>(obj)
    /**
     * Null when the config leaves it unset.
     */
    val console by opt<Boolean>(obj, preread = true)

    val sign by req<Boolean>(obj)
    override val signingKey by req<String>(obj)
    override val certificate by req<String>(obj)
    /**
     * The getter has no backing field, so getFilePath runs again on every access.
     */
    override val signingKeyAsPath: Path
        get() = obj.getFilePath("signing-key")
    override val certificateAsPath: Path
        get() = obj.getFilePath("certificate")
    val timestampingServer by req<String>(obj)

    interface Updates {
        val launchCheckFrequency: Int?
        val blockStart: Boolean
        val prompt: Boolean
    }

    class UpdatesImpl(obj: Config) : Updates {
        /**
         * The conversion is the identity, so the Int is passed through unchanged.
         */
        override val launchCheckFrequency by optAndConvert<Int, Int>(obj) { it }
        override val blockStart by req<Boolean>(obj)
        override val prompt by req<Boolean>(obj)
    }

    val updates by optAndConvert(obj, ::UpdatesImpl)
}
