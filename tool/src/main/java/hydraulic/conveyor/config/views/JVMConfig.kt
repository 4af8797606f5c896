package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.config.typeTokenOf
import hydraulic.conveyor.mac.asApplePList
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.toKebabCase

/** The `app.jvm` section. */
class JVMConfig(val obj: Config, val initialOrigin: ConfigOrigin) {
    /** An executable that starts the JVM: a main class and the name of its launcher. */
    class Launcher(obj: Config) {
        val mainClass by opt<String>(obj)
        val exeName by opt<String>(obj)
        /** Null lets the OS-level setting decide. */
        val console by opt<Boolean>(obj)
        val options by optOr<List<String>>(obj, emptyList())
    }

    class Mac(obj: Config) {
        val infoPlist by req<ConfigObject>(obj)
        /** The Info.plist of the bundled JDK. */
        val plist: String get() = infoPlist.asApplePList(4)
    }

    /** Modules to link; "detect" adds those found by jdeps and "-x" removes x. */
    val modules by req<Set<String>>(obj)
    val jlinkFlags by req<List<String>>(obj)
    val stripDebugInfo by req<Boolean>(obj)
    val extractNativeLibraries by req<Boolean>(obj)
    val options by req<List<String>>(obj)
    val systemProperties by req<Map<String, String>>(obj)
    val unwantedJdkFiles by req<List<String>>(obj)
    val mac by reqAndConvert(obj, ::Mac)
    /** A class name or a launcher object. */
    val gui by reqAndConvert<ConfigValue, Launcher>(obj) {
        if (it.valueType() == ConfigValueType.STRING)
            // A bare class name becomes a launcher with only main-class set, so exeName and
            // console stay unset and options is empty.
            Launcher(ConfigFactory.parseMap(mapOf("main-class" to it.unwrapped())))
        else
            Launcher((it as? ConfigObject ?: throw IllegalArgumentException("Must be a class name or an object.")).toConfig())
    }
    /** Extra command line launchers: an object of launchers by exe name, a class name or a list of class names. */
    val cli by optAndConvert(obj, JVMCliConverter(this))

    /** The JVM options for [machine]: `options`, then `<os>.options`, then `<os>.<cpu>.options`. */
    fun getOptions(machine: Machine): List<String> {
        val os = machine.os.identifier
        // With os identifier x and cpu identifier y, appends "x.options" then "x.y.options" after
        // options; a missing key adds nothing.
        return options + listOf("$os.options", "$os.${machine.cpu.identifier}.options").flatMap {
            ConfigReaders.read<List<String>?>(obj, it, stringListType) ?: emptyList()
        }
    }

    fun inputsFor(machine: Machine): List<InputDefinition>? = obj.inputsFor(machine, initialOrigin)

    /** `com.example.FooTool` -> `foo-tool`. */
    fun classNameToExeName(className: String): String = className.substringAfterLast('.').toKebabCase()

    companion object {
        internal val osKeys = listOf("windows", "mac", "linux")
        internal val cpuKeys = listOf("amd64", "aarch64")
        // Built once and shared by every getOptions call.
        private val stringListType = typeTokenOf<List<String>>()
    }
}
