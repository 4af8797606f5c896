package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.kotlin.utils.text.braceExpandToSequence
import java.net.URI
import java.nio.file.Path

/**
 * One entry of an `inputs` list: what to import ([from]: a file, directory, glob or URL, possibly with `{a,b}`
 * braces), where it goes in the layout ([to], null for the root), the [remap] rules (RemapSpec lines) applied to
 * the paths copied or extracted, and whether an archive is unpacked ([extract]).
 *
 * In the config an entry is either a string, `"from"` or `"from -> to"`, or an object
 * `{ from = ..., to = ..., remap = [ ... ], extract = true }`. A single string or object may stand for a list of one.
 */
class InputDefinition(
    val from: String,
    val to: String?,
    val remap: List<String>,
    val extract: Boolean,
    val origin: ConfigOrigin,
) {
    /**
     * [from] with its braces expanded, as URLs. Local paths become `file:` URLs; relative ones resolve against
     * [base], or, when it's null, against the directory of the config file that set the input. Globs are left
     * for the importer to expand.
     */
    fun expandToURLs(base: Path?): List<URI> = braceExpandToSequence(from).map { item ->
        if (remoteScheme.containsMatchIn(item) || item.startsWith("file:"))
            URI(item)
        else {
            val expanded = if (item == "~" || item.startsWith("~/")) System.getProperty("user.home") + item.drop(1) else item
            val dir = base ?: origin.filename()?.let { Path.of(it).toAbsolutePath().parent } ?: Path.of("").toAbsolutePath()
            val path = if (isAbsolute(expanded)) expanded else dir.toString().replace('\\', '/').trimEnd('/') + "/" + expanded
            URI("file", null, if (path.startsWith("/")) path else "/$path", null)
        }
    }.toList()

    override fun toString(): String = buildString {
        append(from)
        if (to != null) append(" -> $to")
        if (remap.isNotEmpty()) append(" (remap: ${remap.joinToString(", ")})")
        if (!extract) append(" (not extracted)")
    }

    companion object {
        private val remoteScheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+://")

        private fun isAbsolute(path: String) = path.startsWith("/") || Regex("^[a-zA-Z]:[/\\\\]").containsMatchIn(path)

        /** Reads the inputs list at [path]; an absent key gives an empty list. */
        fun fromConfig(path: String, config: Config): List<InputDefinition> {
            if (!config.hasPath(path)) return emptyList()
            val value = config.getValue(path)
            val items = if (value is ConfigList) value.toList() else listOf(value)
            return items.map { parse(it, path) }
        }

        private fun parse(v: ConfigValue, path: String): InputDefinition = when (v.valueType()) {
            ConfigValueType.STRING, ConfigValueType.NUMBER, ConfigValueType.BOOLEAN -> {
                val s = v.unwrapped().toString().trim()
                val arrow = s.indexOf("->")
                if (arrow == -1)
                    InputDefinition(s, null, emptyList(), true, v.origin())
                else
                    InputDefinition(s.substring(0, arrow).trim(), s.substring(arrow + 2).trim().ifEmpty { null }, emptyList(), true, v.origin())
            }
            ConfigValueType.OBJECT -> {
                val c = (v as ConfigObject).toConfig()
                if (!c.hasPath("from")) throw ConfigException.Missing(v.origin(), "$path.from")
                val remap = if (c.hasPath("remap")) {
                    val r = c.getValue("remap")
                    if (r is ConfigList) c.getStringList("remap") else c.getString("remap").lines().filter { it.isNotBlank() }
                } else emptyList()
                InputDefinition(
                    c.getString("from"),
                    if (c.hasPath("to")) c.getString("to") else null,
                    remap,
                    if (c.hasPath("extract")) c.getBoolean("extract") else true,
                    v.origin()
                )
            }
            else -> throw ConfigException.WrongType(v.origin(), path, "a string, an object or a list of them", v.valueType().name.lowercase())
        }
    }
}
