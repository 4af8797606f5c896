package hydraulic.conveyor.app

import kotlin.Pair

/**
 * Splits a path of the form "[jdkStdLib]/[version]/[distro].conf" into "[version]" to "[distro]".
 * Returns null when the version component contains no dot.
 */
class DistroSplitter(val jdkStdLib: String) : (String) -> Pair<String, String>? {
    override fun invoke(it: String): Pair<String, String>? {
        val components = it.removePrefix(jdkStdLib + "/").split('/')
        // Exactly one directory level under the prefix is expected, for example
        // "17.0.2/ubuntu.conf".
        check(components.size == 2) { components }
        val (version, distro) = components
        // A version with no dot, such as "17", is skipped by returning null instead of a pair.
        if (!version.contains('.')) return null
        return Pair(version, distro.removeSuffix(".conf"))
    }
}
