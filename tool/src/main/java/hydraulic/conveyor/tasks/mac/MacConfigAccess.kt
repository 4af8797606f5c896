/*
 * Exposes the macOS-only app settings by reading through to AppConfig, MacConfig and MacKeys each
 * time a property is read, so nothing is cached here. It derives the bundle folder name, per-CPU
 * Sparkle appcast URLs and whether signing can actually happen, and toString renders everything as
 * a readable summary.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence

import java.net.URI

/**
 * Access to the configuration keys that *only* matter for the macOS app template.
 */
@MacScope
class MacConfigAccess(
    val appConfig: AppConfig,
    private val mac: MacConfig,
    private val keys: MacKeys
) {
    val displayName: String get() = appConfig.displayName
    /**
     * For example, a display name of "Foo" gives "Foo.app".
     */
    val appFolderName: String get() = "$displayName.app"
    val infoPlist: ConfigObject get() = mac.infoPlist
    val updateMode: String get() = mac.updates
    val sparkleOptions: ConfigObject get() = mac.sparkleOptions
    val injectSparkleLoader: Boolean get() = mac.injectSparkleLoader
    val baseURL: URI get() = appConfig.site.baseURL
    val rdnsName: String get() = appConfig.rdnsName
    fun sparkleURL(cpu: CPUArchitecture): String = appConfig.site.appcastURL(cpu).toString()

    // Signing related.
    val signingRequested get() = mac.sign
    /**
     * Asking for signing is not enough: it also needs either a key that can notarize quickly or
     * self-signing, otherwise this is false.
     */
    val signingAvailable get() = signingRequested && (keys.canNotarizeQuick || mac.isSelfSigned)

    /**
     * Electron detection rests only on an Electron version being set.
     */
    fun isElectronApp(): Boolean = appConfig.electron.version != null

    private val signingDescription: String get() {
        if (signingRequested) {
            val selfSigned = mac.isSelfSigned
            val key = keys.codeSigningKey?.summarize() ?: "<none>"
            return """
                    Available: $signingAvailable
                    Self-signing: $selfSigned
                    With key: $key
                """.trimIndent()
        } else {
            return "Signing not requested."
        }
    }

    val entitlementsPList get() = mac.entitlementsPlist

    /**
     * The rendered property blocks span several lines whose later lines start at column zero,
     * which would defeat common-indent trimming. Disabled optional lines, such as the Sparkle
     * loader note, remain as blank lines.
     */
    override fun toString(): String {
        // Each line is trimmed individually when joining, instead of trimming the common indent.
        return """
            $appFolderName ${if (isElectronApp()) "(Electron)" else ""}
            
            Update checks: $updateMode
            Base URL: $baseURL
            Bundle ID: $rdnsName
            ${if (injectSparkleLoader) "Injecting code into the binaries for loading sparkle." else ""}
            
            ## Signing

            $signingDescription
            
            ## Info.plist
            
            ${ConfigUtilities.renderToFlatProperties(mac.infoPlist.toConfig())}
           
            ## Entitlements.plist
            
            ${ConfigUtilities.renderToFlatProperties(mac.entitlementsPlist.toConfig())}
            
            ## Sparkle.plist
            
            ${ConfigUtilities.renderToFlatProperties(mac.sparkleOptions.toConfig())}
        """.splitToLineSequence().joinToLines { it.trim() }
    }
}
