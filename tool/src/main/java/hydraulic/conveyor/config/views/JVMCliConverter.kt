/*
 * Turns the app.jvm.cli config value into a list of Launcher objects and accepts three shapes. In
 * an object, each key maps to a sub-object, and that sub-object's config gets exe-name set to the
 * key. A single string becomes one launcher whose main-class is that string. A list must hold only
 * strings, and each string becomes one launcher. For the string forms, the exe name comes from
 * jvmConfig.classNameToExeName. Any other shape or element type throws ConfigException.BadValue
 * tagged with jvmConfig.initialOrigin.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.config.views.JVMConfig.Launcher

internal class JVMCliConverter(val jvmConfig: JVMConfig) : (ConfigValue) -> List<Launcher> {
    override fun invoke(value: ConfigValue): List<Launcher> {
        if (value.valueType() == ConfigValueType.OBJECT) {
            // Launchers follow the object's entry order, and the key overrides any exe-name inside
            // the sub-object. For example, {foo {main-class = A}} yields one launcher with
            // exe-name foo.
            return (value as ConfigObject).entries.map { (key, value) ->
                if (value.valueType() !== ConfigValueType.OBJECT)
                    throw ConfigException.BadValue(
                        jvmConfig.initialOrigin,
                        "app.jvm.cli",
                        "When an object, keys must map to objects.",
                    )
                val config = (value as ConfigObject).toConfig()
                Launcher(ConfigUtilities.withValue(config, "exe-name", key))
            }
        } else if (value.valueType() === ConfigValueType.STRING) {
            val s = value.unwrapped() as String
            val config = ConfigFactory.parseMap(mapOf("main-class" to s, "exe-name" to jvmConfig.classNameToExeName(s)))
            return listOf(Launcher(config))
        }

        if (value.valueType() != ConfigValueType.LIST)
            throw ConfigException.BadValue(
                jvmConfig.initialOrigin,
                "app.jvm.cli",
                "Must be an object, a class name or list of class names.",
            )

        // An empty list yields an empty launcher list rather than an error.
        return (value as ConfigList).map { value ->
            if (value.valueType() !== ConfigValueType.STRING)
                throw ConfigException.BadValue(
                    jvmConfig.initialOrigin,
                    "app.jvm.cli",
                    "Must be a list of class name strings.",
                )

            val s = value.unwrapped() as String
            val config =
                ConfigFactory.parseMap(mapOf("main-class" to s, "exe-name" to jvmConfig.classNameToExeName(s)))
            Launcher(config)
        }
    }
}
