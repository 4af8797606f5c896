package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigAsINIFile
import hydraulic.config.getFilePath
import hydraulic.config.opt
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import java.nio.file.Path

class LinuxConfig(private val obj: Config) : KeyConfig {
    /**
     * Both fields are required strings.
     */
    class AppStream(obj: Config) {
        val fileName by req<String>(obj)
        val content by req<String>(obj)
    }

    override val signingKey by req<String>(obj)
    override val certificate by req<String>(obj)
    /**
     * Looked up through getFilePath on every access, with no caching in this class.
     */
    override val signingKeyAsPath: Path
        get() = obj.getFilePath("signing-key")
    override val certificateAsPath: Path
        get() = obj.getFilePath("certificate")
    val contactEmail by req<String>(obj)
    /** A `{ file-name, content }` object; the content is text, or an object of INI sections. */
    val desktopFile by reqAndConvert<Config, ConfigAsINIFile>(obj, ::iniFile)
    val appstream by req<AppStream>(obj)
    /** systemd units, as a list of `{ file-name, content }` objects. */
    val services by reqAndConvert<List<Config>, List<ConfigAsINIFile>>(obj) { it.map(::iniFile) }
    /** Extra symlinks, `link -> target`, mapped from link to target. */
    val symlinks by reqAndConvert(obj, ArrowSymlinkParser)
    /** A directory under the install path that is linked from /etc. */
    val confDir by opt<String>(obj)

    private companion object {
        // Both keys must be present, or getString and getValue throw ConfigException.Missing;
        // content is passed on as the raw ConfigValue.
        fun iniFile(c: Config) = ConfigAsINIFile(c.getString("file-name"), c.getValue("content"))
    }
}
