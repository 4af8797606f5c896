package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.BaseConfigView
import hydraulic.config.opt
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError
import java.util.SortedSet

/**
 * The view of the `app` section of a loaded config ([outerConfig] is the whole resolved config). Every property
 * but [signingKey] is read on construction, so a bad config fails here.
 */
class AppConfig(outerConfig: Config, initialOrigin: ConfigOrigin, var passphrase: String?) : BaseConfigView(outerConfig, initialOrigin) {
    enum class CompressionLevel { NONE, LOW, MEDIUM, HIGH }

    val config: Config = outerConfig.getConfig("app")

    val fsname by req<String>(config)
    val displayName by req<String>(config)
    val version by req<String>(config)
    val rdnsName by req<String>(config)
    val longFsname by req<String>(config)
    val longFsnameDir by req<String>(config)
    val revision by req<Int>(config)
    val vendor by opt<String>(config)
    val compressionLevel by req<CompressionLevel>(config)
    val machines: SortedSet<Machine> by reqAndConvert<List<String>, SortedSet<Machine>>(config) { it.map(Machine::parse).toSortedSet() }
    val site by req<SiteConfig>(config)
    val jvm by reqAndConvert<Config, JVMConfig>(config) { JVMConfig(it, initialOrigin) }
    val electron by req<ElectronConfig>(config)
    val http by req<HTTPServerConfig>(config)
    // A section set to null (e.g. `app.mac = null`) is absent.
    val windows by opt<WindowsConfig>(config)
    val mac by opt<MacConfig>(config)
    val linux by opt<LinuxConfig>(config)

    /** Read on first use, so that the passphrase can be set first. */
    val signingKey: RootEntropy by lazy {
        try { AppConfigSigningKey(this)() } catch (e: ConfigException) { throw UserError(e.message ?: e.toString(), e) }
    }

    companion object {
        /** Keys that a config may only use from the given compatibility level on. */
        val compatibilityLevelsToNewKeys: Map<Int, Set<String>> = mapOf(
            1 to emptySet(),
            2 to (prefixToJVMOptionsKey("app.jvm.") + prefixToJVMOptionsKey("app.jvm.gui.")).toSet(),
        )

        /** The per-OS and per-machine JVM option keys under [prefix], as read by [JVMConfig.getOptions]. */
        fun prefixToJVMOptionsKey(prefix: String): Iterable<String> =
            JVMConfig.osKeys.flatMap { os -> listOf("$prefix$os.options") + JVMConfig.cpuKeys.map { cpu -> "$prefix$os.$cpu.options" } }
    }
}

/**
 * Reads the input definitions under [machine]'s config key via [InputDefinition.fromConfig], reporting errors
 * against the file name of [initialOrigin]. Returns null if there is no entry for the machine.
 */
fun Config.inputsFor(machine: Machine, initialOrigin: ConfigOrigin): List<InputDefinition>? {

    // The machine's string form is used as the config key, so it must include the CPU.
    require(machine.cpu != null) { "Specified machine must include the CPU type." }

    val machineConfigKey = machine.toString()
    // An absent key means no per-machine inputs, distinct from an empty list.
    if (!hasPath(machineConfigKey)) {
        return null
    }

    // Errors are reported by bare file name: the URL path is preferred, then the filename, and
    // anything up to the last '/' is removed.
    val fileName = run {
        checkNotNull(
            initialOrigin.url()?.path
                ?: initialOrigin.filename()
        ) { "Bad origin: $initialOrigin" }
    }.substringAfterLast('/')

    return BaseConfigView.rethrowErrors(fileName) {
        InputDefinition.fromConfig("$machineConfigKey.inputs", this)
    }
}
