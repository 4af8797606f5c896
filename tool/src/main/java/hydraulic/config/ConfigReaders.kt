package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigUtil
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.util.SortedSet
import java.util.TreeSet

/**
 * Converts HOCON values to the Kotlin type asked for by a view's delegates. The type arrives as a reflective
 * [Type] (from a TypeHolder), so nullability is erased: an absent path, or one set to null, reads as null whatever
 * the type, and the delegates decide whether that is an error.
 */
object ConfigReaders {
    @Suppress("UNCHECKED_CAST")
    fun <T> read(config: Config, path: String, type: Type): T {
        // hasPath is false for a key set to null, so null-valued keys also read as null here, even
        // for primitive types.
        if (!config.hasPath(path)) return null as T
        val c = rawClass(type)
        return when {
            // These use the Config getters, which apply HOCON's own conversions, such as duration
            // units like "10 seconds".
            c == String::class.java -> config.getString(path)
            c == java.lang.Boolean::class.java || c == java.lang.Boolean.TYPE -> config.getBoolean(path)
            c == java.lang.Integer::class.java || c == Integer.TYPE -> config.getInt(path)
            c == java.lang.Long::class.java || c == java.lang.Long.TYPE -> config.getLong(path)
            c == java.lang.Double::class.java || c == java.lang.Double.TYPE -> config.getDouble(path)
            c == Duration::class.java -> config.getDuration(path)
            // Relative paths resolve against the file that set them, not the working directory.
            c == Path::class.java -> config.getFilePath(path)
            Config::class.java.isAssignableFrom(c) -> config.getConfig(path)
            ConfigObject::class.java.isAssignableFrom(c) -> config.getObject(path)
            ConfigList::class.java.isAssignableFrom(c) -> config.getList(path)
            else -> convert(config.getValue(path), path, type)
        } as T
    }

    // Lets files that import this member call `config.read(path, type)`. The JVM name avoids a clash with the
    // three-argument form above.
    @JvmName("readFrom")
    fun <T> Config.read(path: String, type: Type): T = read(this, path, type)

    /**
     * Every item of the form `<prefix>x` removes itself and all items equal to `x`. Order is kept and duplicates
     * are dropped.
     */
    fun applyItemRemovalsPrefixedWith(items: List<String>, prefix: String): List<String> {
        // With prefix "-", [a, b, -a, c, b] gives removals {a} and the result [b, c].
        val removals = items.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        return items.filter { !it.startsWith(prefix) && it !in removals }.distinct()
    }

    /** Converts an already fetched value, as used for list elements and map values. */
    fun convert(v: ConfigValue, path: String, type: Type): Any? {
        // A null list element or map value stays null whatever the element type.
        if (v.valueType() == ConfigValueType.NULL) return null
        val c = rawClass(type)
        fun wrong(expected: String): Nothing =
            throw ConfigException.WrongType(v.origin(), path, expected, v.valueType().name.lowercase())
        fun scalar(): Any =
            if (v.valueType() == ConfigValueType.OBJECT || v.valueType() == ConfigValueType.LIST) wrong("a single value") else v.unwrapped()
        return when {
            c == Any::class.java -> v.unwrapped()
            c == ConfigValue::class.java -> v
            ConfigObject::class.java.isAssignableFrom(c) -> v as? ConfigObject ?: wrong("object")
            Config::class.java.isAssignableFrom(c) -> (v as? ConfigObject ?: wrong("object")).toConfig()
            ConfigList::class.java.isAssignableFrom(c) -> v as? ConfigList ?: wrong("list")
            // Numbers and booleans read as their text, while objects and lists are rejected.
            c == String::class.java -> scalar().toString()
            // Strings are accepted too, ignoring case: "yes"/"on" read as true and "no"/"off" as
            // false.
            c == java.lang.Boolean::class.java || c == java.lang.Boolean.TYPE -> when (val s = scalar()) {
                is Boolean -> s
                else -> when (s.toString().lowercase()) {
                    "true", "yes", "on" -> true
                    "false", "no", "off" -> false
                    else -> wrong("boolean")
                }
            }
            // Non-integer numbers are truncated by toInt, so 2.7 reads as 2. Quoted digits such as
            // "42" are parsed as well.
            c == java.lang.Integer::class.java || c == Integer.TYPE -> (scalar() as? Number)?.toInt() ?: scalar().toString().toIntOrNull() ?: wrong("number")
            c == java.lang.Long::class.java || c == java.lang.Long.TYPE -> (scalar() as? Number)?.toLong() ?: scalar().toString().toLongOrNull() ?: wrong("number")
            c == java.lang.Double::class.java || c == java.lang.Double.TYPE -> (scalar() as? Number)?.toDouble() ?: scalar().toString().toDoubleOrNull() ?: wrong("number")
            c == URI::class.java -> try {
                URI(scalar().toString())
            } catch (e: Exception) {
                throw ConfigException.BadValue(v.origin(), path, "Not a valid URI: ${e.message}", e)
            }
            c == Path::class.java -> Path.of(scalar().toString())
            c.isEnum -> toEnum(c, scalar().toString(), v, path)
            // SortedSet is checked before Set, and Set before Collection, because each is also the
            // next one; reordering would lose sorting or de-duplication.
            SortedSet::class.java.isAssignableFrom(c) -> TreeSet(readList(v, path, typeArg(type, 0)))
            Set::class.java.isAssignableFrom(c) -> LinkedHashSet(readList(v, path, typeArg(type, 0)))
            // A raw collection type has no type argument and gets Any elements, which are the
            // unwrapped Java values.
            Collection::class.java.isAssignableFrom(c) || Iterable::class.java.isAssignableFrom(c) -> readList(v, path, typeArg(type, 0))
            // The value type is the map's second type argument; keys are always strings.
            Map::class.java.isAssignableFrom(c) -> readMap(v as? ConfigObject ?: wrong("object"), path, typeArg(type, 1))
            else -> {
                // A view class: built from its own sub-tree through a public (Config) constructor.
                val ctor = c.constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Config::class.java }
                    ?: throw IllegalArgumentException("Can't read $path as $type")
                val obj = v as? ConfigObject ?: wrong("object")
                try {
                    ctor.newInstance(obj.toConfig())
                } catch (e: InvocationTargetException) {
                    // Unwraps the constructor's own exception so a ConfigException from a nested
                    // view reaches the caller unwrapped.
                    throw e.targetException
                }
            }
        }
    }

    /**
     * A wildcard such as `out Foo` is read as its upper bound Foo.
     */
    private fun rawClass(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> t.rawType as Class<*>
        is WildcardType -> rawClass(t.upperBounds[0])
        else -> throw IllegalArgumentException("Unsupported type $t")
    }

    private fun typeArg(t: Type, i: Int): Type {
        // A raw type gives Any, so its elements are read as unwrapped values.
        val a = (t as? ParameterizedType)?.actualTypeArguments?.get(i) ?: return Any::class.java
        return if (a is WildcardType) a.upperBounds[0] else a
    }

    private fun readList(v: ConfigValue, path: String, e: Type): List<Any?> {
        val l = v as? ConfigList ?: throw ConfigException.WrongType(v.origin(), path, "list", v.valueType().name.lowercase())
        // Element paths such as "args[2]" make error messages point at the failing item.
        return l.mapIndexed { i, x -> convert(x, "$path[$i]", e) }
    }

    // A map of strings flattens nested objects into dotted keys, so `{ java.awt.headless = false }` gives
    // "java.awt.headless" -> "false". Other maps use the top level keys only.
    private fun readMap(o: ConfigObject, path: String, vt: Type): Map<String, Any?> {
        val r = LinkedHashMap<String, Any?>()
        if (rawClass(vt) == String::class.java) {
            // entrySet gives every non-null leaf under the object, sorted for a stable order.
            // Splitting and rejoining drops path quoting, so a quoted key "a.b" becomes a.b.
            for ((k, v) in o.toConfig().entrySet().sortedBy { it.key })
                r[ConfigUtil.splitPath(k).joinToString(".")] = convert(v, "$path.$k", String::class.java)
        } else {
            // Only top-level keys are read; nested objects are converted whole to the value type.
            for ((k, v) in o) r[k] = convert(v, "$path.$k", vt)
        }
        return r
    }

    // Enum constants are matched ignoring case, with dashes read as underscores: "high" -> HIGH.
    private fun toEnum(c: Class<*>, s: String, v: ConfigValue, path: String): Any {
        val w = s.trim().replace('-', '_')
        return c.enumConstants.firstOrNull { (it as Enum<*>).name.equals(w, ignoreCase = true) }
            ?: throw ConfigException.BadValue(v.origin(), path,
                "'$s' is not one of: ${c.enumConstants.joinToString { (it as Enum<*>).name.lowercase().replace('_', '-') }}")
    }
}

/**
 * Same as the member extension, for callers that don't import ConfigReaders' members.
 */
fun <T> Config.read(path: String, type: Type): T = ConfigReaders.read(this, path, type)

/**
 * Reads a path-valued key. `~/` expands to the home directory, absolute paths are kept, and relative paths
 * resolve against the directory of the file that set the value (or the working directory if it came from
 * elsewhere).
 */
fun Config.getFilePath(path: String): Path {
    val s = getString(path)
    // A bare "~" gives the home directory, because drop(2) leaves an empty string. A "~name" form
    // is not expanded and is read as a relative path.
    if (s == "~" || s.startsWith("~/"))
        return Path.of(System.getProperty("user.home")).resolve(s.drop(2)).normalize()
    val p = Path.of(s)
    if (p.isAbsolute) return p
    val origin = getValue(path).origin()
    // A value loaded from a URL rather than a file name still resolves against its directory when
    // the URL is a file: URL.
    val file = origin.filename()?.let { Path.of(it) }
        ?: origin.url()?.takeIf { it.protocol == "file" }?.let { Path.of(it.toURI()) }
    // A value with no file origin, such as one set in code or from the environment, resolves
    // against the working directory.
    val base = file?.toAbsolutePath()?.parent ?: Path.of("").toAbsolutePath()
    return base.resolve(p).normalize()
}
