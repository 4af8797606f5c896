/*
 * Exposes an `msix` config section as an MSIXManifest, with one delegated property per setting, so
 * a value is read from the config when its property is used. Most settings pass through as plain
 * strings or string sets. `cpu` is matched case-insensitively against the known architecture
 * identifiers, and an unknown name raises an exception. `versionQuad` is checked before it is
 * returned.
 */
package hydraulic.conveyor.win

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.req
import hydraulic.config.reqAndConvert

/** The [MSIXManifest] settings read from an `msix` config section. */
open class MSIXManifestConfigView(protected val config: Config) : MSIXManifest {
    /** Null (the key is absent) means a package for any CPU. */
    override val cpu by optAndConvert<String, CPUArchitecture>(config) { s ->
        CPUArchitectures.values().firstOrNull { it.identifier.equals(s, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown CPU architecture '$s'")
    }
    override val identityName by req<String>(config)
    /** Four dot-separated numbers, each from 0 to 65535. */
    override val versionQuad by reqAndConvert<String, String>(config) { quad ->
        val parts = quad.split('.')
        require(parts.size == 4 && parts.all { p -> p.toIntOrNull()?.let { it in 0..65535 } == true }) {
            "'$quad' must be four numbers from 0 to 65535, separated by dots"
        }
        // The conversion only validates, so the accepted text is returned unchanged.
        quad
    }
    override val displayName by req<String>(config)
    override val description by opt<String>(config)
    override val vendor by opt<String>(config)
    override val minVersion by req<String>(config)
    override val maxVersionTested by req<String>(config)
    override val languages by req<Set<String>>(config)
    override val capabilities by req<Set<String>>(config)
    override val extensionsXML by opt<String>(config)
    override val backgroundColor by req<String>(config)
    override val codePage by req<String>(config)
}
