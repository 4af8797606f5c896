package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.cryptography.PGPClearSigner
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence

import jakarta.inject.Named

import java.net.URI

/**
 * The config a Linux package is built from. The app is installed under /usr/lib/<long-fsname-dir>, with desktop
 * metadata and units under /usr.
 */
@LinuxScope
@Named("linux")
open class LinuxConfigAccess(
    private val appConfig: AppConfig,
    override val linux: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys
) : LinuxPackageContentsBuilder.ConfigAccess {
    override val prefix: String get() = "/usr"
    /**
     * For example, a longFsnameDir of "my-app" gives "/usr/lib/my-app".
     */
    override val installPath: String get() = "/usr/lib/$longFsnameDir"
    override val longFsname: String get() = appConfig.longFsname
    override val longFsnameDir: String get() = appConfig.longFsnameDir
    override val vendor: String? get() = appConfig.vendor
    override val version: String get() = appConfig.version
    override val revision: Int get() = appConfig.revision
    override val http: HTTPServerConfig? get() = appConfig.http
    override val repoBaseURL: URI get() = appConfig.site.baseURL
    override val compressionLevel: AppConfig.CompressionLevel get() = appConfig.compressionLevel
    /**
     * The signer is loaded on first use. toString reads its public key, so computing any cache key
     * built from this class loads the key.
     */
    override val pgpSigner: PGPClearSigner by lazy { keys.getSigner() }

    private fun render(key: String) =
        if (appConfig.config.hasPath(key)) ConfigUtilities.renderToFlatProperties(appConfig.config.getConfig(key)) else "<none>"

    /**
     * Used as the cache key of the tasks that build from this, so it renders every value that affects their output.
     * Lines are trimmed one by one, as interpolated multi-line values defeat trimIndent.
     */
    override fun toString(): String {
        // Because every line is trimmed, changes only to leading or trailing whitespace in
        // rendered values do not change the key.
        return """
            Machine: $machine
            Prefix: $prefix
            Install path: $installPath
            Long fsname: $longFsname ($longFsnameDir)
            Vendor: ${vendor ?: "<none>"}
            Version: $version, revision $revision
            Repository: $repoBaseURL
            Compression: $compressionLevel
            
            ## Linux
            
            ${render("linux")}
            
            ## HTTP
            
            ${render("http")}
            
            ## Signing key
            
            ${pgpSigner.publicKeyText}
        """.splitToLineSequence().joinToLines { it.trim() }
    }
}
