/*
 * Builds a delegate for one required ConfigAsINIFile value. The raw setting is read using the
 * supplied Type and then converted with the caller's function. The result is cached for every
 * later getValue call. Because all of this runs in provideDelegate, errors appear when the
 * property is declared rather than when it is read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigAsINIFile
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class IniFileReqAndConvertProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> ConfigAsINIFile
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ConfigAsINIFile>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ConfigAsINIFile> {
        val configKey = property.name.dropWhile { it == '_' }.toKebabCase()
        val readValue: Any? = ConfigReaders.read(config, configKey, type)
        if (readValue == null)
            // Raised only when ConfigReaders.read returns null for the derived key. Conversion is
            // never attempted in that case.
            throw ConfigException.Missing(config.origin(), configKey)
        else {
            val converted = try {
                convert(readValue)
            } catch (e: Exception) {
                val message = e.message
                    ?: "${configKey} failed validation (${e.javaClass.simpleName})"
                throw ConfigException.BadValue(
                    config.getValue(configKey).origin(),
                    configKey,
                    message,
                    e
                )
            }
            return object : ReadOnlyProperty<Any?, ConfigAsINIFile> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): ConfigAsINIFile = converted
            }
        }
    }
}
