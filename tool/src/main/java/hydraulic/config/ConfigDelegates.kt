package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Property delegates for config views. The config key is the property name without leading underscores, in kebab
// case (`baseURL` -> "base-url"). Values are read when the delegate is provided, i.e. while the view is being
// constructed, so a bad config fails as soon as its view is built.

fun configKeyFor(property: KProperty<*>): String = property.name.trimStart('_').toKebabCase()

/**
 * The anonymous subclass holds T with its type arguments, such as List<String>, which a plain
 * class literal would lose; ConfigReaders needs them to convert elements.
 */
inline fun <reified T> typeTokenOf(): Type = object : TypeHolder<T, Type>() {}.type

/** A required value: an absent key throws [ConfigException.Missing]. */
inline fun <reified T : Any> req(obj: Config): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> {
    val type = typeTokenOf<T>()
    // The provider runs once per property, when the delegate is attached during construction, so
    // the read below happens then.
    return PropertyDelegateProvider { _, property ->
        val key = configKeyFor(property)
        // read gives null both for an absent key and for one set to null, so both count as
        // missing.
        val value: T = ConfigReaders.read(obj, key, type) ?: throw ConfigException.Missing(obj.origin(), key)
        ReadOnlyProperty { _, _ -> value }
    }
}

/**
 * An optional value, null when absent. [preread] says whether to read it up front (true) or on every access.
 */
inline fun <reified T : Any> opt(obj: Config, preread: Boolean = true): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> {
    val type = typeTokenOf<T>()
    return PropertyDelegateProvider { _, property ->
        val key = configKeyFor(property)
        if (preread) {
            val value: T? = ConfigReaders.read(obj, key, type)
            ReadOnlyProperty { _, _ -> value }
        } else {
            // Read on every access: a bad value fails only when the property is used, not when the
            // view is built.
            ReadOnlyProperty { _, _ -> ConfigReaders.read<T?>(obj, key, type) }
        }
    }
}

/** An optional value that reads as [default] when absent. */
inline fun <reified T : Any> optOr(obj: Config, default: T, preread: Boolean = true): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> {
    val type = typeTokenOf<T>()
    return PropertyDelegateProvider { _, property ->
        val key = configKeyFor(property)
        if (preread) {
            // A key explicitly set to null also reads as default.
            val value: T = ConfigReaders.read(obj, key, type) ?: default
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> ConfigReaders.read(obj, key, type) ?: default }
        }
    }
}

/** A required value read as [T] and passed through [convert]; a failing conversion is reported as a bad value. */
inline fun <reified T : Any, R> reqAndConvert(obj: Config, noinline convert: (T) -> R): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> {
    val type = typeTokenOf<T>()
    return PropertyDelegateProvider { _, property ->
        val key = configKeyFor(property)
        val raw: T = ConfigReaders.read(obj, key, type) ?: throw ConfigException.Missing(obj.origin(), key)
        // Conversion runs once, at construction; a convert that throws becomes BadValue at the
        // key's origin.
        val value = convertValue(obj, key, raw, convert)
        ReadOnlyProperty { _, _ -> value }
    }
}

/** Like [reqAndConvert], but an absent key gives null and is never converted. */
inline fun <reified T : Any, R : Any> optAndConvert(obj: Config, noinline convert: (T) -> R): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R?>> {
    val type = typeTokenOf<T>()
    return PropertyDelegateProvider { _, property ->
        val key = configKeyFor(property)
        val raw: T? = ConfigReaders.read(obj, key, type)
        // convert never sees null; an absent or null key stays null.
        val value = raw?.let { convertValue(obj, key, it, convert) }
        ReadOnlyProperty { _, _ -> value }
    }
}

/** Passes the value of [key] through [convert]; a failing conversion is reported as a bad value at the key's origin. */
@PublishedApi
internal fun <T, R> convertValue(obj: Config, key: String, raw: T, convert: (T) -> R): R = try {
    convert(raw)
} catch (e: Exception) {
    // getValue cannot fail here because the key was just read with a non-null value; the fallback
    // text covers exceptions that carry no message.
    throw ConfigException.BadValue(obj.getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
}
