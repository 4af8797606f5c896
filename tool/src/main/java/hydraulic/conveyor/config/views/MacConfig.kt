/*
 * Exposes the macOS settings as properties read from the config object, with the signing key and
 * certificate also resolved as file paths. The update mode is checked against a fixed list.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import hydraulic.config.getFilePath
import hydraulic.config.optAndConvert
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import java.nio.file.Path

class MacConfig(private val obj: Config) : KeyConfig {
    class Notarization(obj: Config) {
        val appleID by req<String>(obj)
        val teamID by req<String>(obj)
        val appSpecificPassword by req<String>(obj)
    }

    val sign by req<Boolean>(obj)
    override val signingKey by req<String>(obj)
    override val certificate by req<String>(obj)
    /**
     * Reads the same "signing-key" entry as signingKey, but resolved as a file path.
     */
    override val signingKeyAsPath: Path
        get() = obj.getFilePath("signing-key")
    override val certificateAsPath: Path
        get() = obj.getFilePath("certificate")

    /** How the app updates itself: "none", "background" or "aggressive". */
    val updates by reqAndConvert<String, String>(obj) {
        // Any other value, such as "daily", fails with an IllegalArgumentException that lists the
        // three allowed modes. An accepted value is returned unchanged.
        require(it in updateModes) { "Must be one of ${updateModes.joinToString()}" }
        it
    }
    val infoPlist by req<ConfigObject>(obj)
    val entitlementsPlist by req<ConfigObject>(obj)
    val sparkleOptions by req<ConfigObject>(obj)
    val injectSparkleLoader by req<Boolean>(obj)
    val notarization by optAndConvert(obj, ::Notarization)

    private companion object {
        val updateModes = listOf("none", "background", "aggressive")
    }
}
