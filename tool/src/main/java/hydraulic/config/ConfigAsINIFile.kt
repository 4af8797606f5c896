package hydraulic.config

import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

/**
 * A file in INI syntax (desktop entries, systemd units) given in the config either as text, used as written, or
 * as an object of sections: `{ "Desktop Entry" { Name = x, Categories = [a, b] } }` renders as
 * `[Desktop Entry]`, `Categories=a;b;`, `Name=x`. Keys are sorted so the output is stable; null entries are left out.
 */
class ConfigAsINIFile(val fileName: String, value: ConfigValue) {
    /**
     * Sections keep their config order and only keys within a section are sorted. Each list item
     * gets a trailing semicolon, the last included. A section whose value is not an object throws
     * ClassCastException. Any non-object value is used as is, with no newline added.
     */
    val content: String = when (value.valueType()) {
        ConfigValueType.OBJECT -> (value as ConfigObject).entries.joinToString("\n\n") { (section, body) ->
            val lines = (body as ConfigObject).entries.filter { it.value.valueType() != ConfigValueType.NULL }.sortedBy { it.key }.map { (k, v) ->
                val rendered = if (v is ConfigList) v.joinToString("") { "${it.unwrapped()};" } else v.unwrapped().toString()
                "$k=$rendered"
            }
            (listOf("[$section]") + lines).joinToString("\n")
        } + "\n"
        else -> value.unwrapped().toString()
    }

    override fun toString(): String = "$fileName:\n$content"
}
