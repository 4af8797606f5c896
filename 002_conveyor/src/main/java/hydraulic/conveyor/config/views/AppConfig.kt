package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.BaseConfigView
import hydraulic.factory.config.InputDefinition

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
        val origin = initialOrigin

        checkNotNull(
            initialOrigin.url()?.path
                ?: initialOrigin.filename()
        ) { "Bad origin: $origin" }
    }.substringAfterLast('/')

    return BaseConfigView.rethrowErrors(fileName) {
        InputDefinition.fromConfig("$machineConfigKey.inputs", this)
    }
}
