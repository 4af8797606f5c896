package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigEnhancer
import hydraulic.conveyor.app.Conveyor
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.toKebabCase
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Paths
import java.util.Locale
import java.util.SortedSet
import java.util.TreeSet
import org.tinylog.kotlin.Logger

class AppConfigEnhancer(private val origin: ConfigOrigin): ConfigEnhancer() {
    override fun calculateDefaults() {
        // If the inputs list is non-empty then the fsname, version etc can be derived from the primary
        // application file. If not, the user is expected to set them in the config.
        val inputs: List<InputDefinition> =
            try {
                InputDefinition.fromConfig("inputs", config)
            } catch (e: ConfigException.NotResolved) {
                // Falling back to an empty list puts the user in manual mode, so fsname and
                // version then become mandatory.
                PrintUtils.printWarning("Your base inputs list depends on one or more unresolved values. Default values won't be calculated from them.")
                emptyList()
            }

        val fsname: String = if (inputs.isEmpty()) {
            // The user is in fully manual mode. They must specify fsname and version themselves.
            if (!config.hasPath("fsname") || !config.hasPath("version"))
                throw UserError("Your config must specify the fsname and version keys if you have no generic inputs.")

            config.getString("fsname")
        } else {
            // The user may have specified the name and version. If they haven't, we have to parse the file names.
            val inputURLs = inputs.first().expandToURLs(null)
            val inputURL = inputURLs.first()
            Logger.trace { "First input URL is $inputURL" }
            val inputFile = if (inputURL.scheme == "file")
                // For file URIs the scheme-specific part starts with slashes, as in
                // "///C:/app.jar". Stripping them lets Windows drive paths parse, and only the
                // file name is used later.
                inputURL.schemeSpecificPart.dropWhile { it == '/' }   // Handle C:/ drives properly
            else
                inputURL.path
            // Glob characters mean there is no single file name to parse. The null result makes
            // the checks below demand explicit fsname/version keys.
            val pair: Pair<String, String?>? = if (inputFile.contains('*') || inputFile.contains('?'))
                null    // Can't extract a filename here.
            else
                Paths.get(inputFile).fileName?.let { extractNameAndVersionFromFileName(it.toString()) }
            val fsname = if (!config.hasPath("fsname")) {
                rejectUnparseableFirstFile(pair)
                // Locale.ROOT keeps the lowercasing the same whatever the default locale is, such
                // as the Turkish dotted i.
                pair!!.first.lowercase(Locale.ROOT).also { additionalKeys["fsname"] = it }
            } else {
                config.getString("fsname")
            }
            if (!config.hasPath("version")) {
                rejectUnparseableFirstFile(pair)
                val version = pair!!.second ?: throw UserError("No version key is given and the version number couldn't be extracted from the path of the first input.")
                additionalKeys["version"] = version
            } else {
                config.getString("version")
            }
            fsname
        }

        // Set the "machines" key if the user didn't specify it themselves.
        if (!config.hasPath("machines")) {
            var machines = TreeSet<Machine>()
            if (config.hasPath("jvm")) {
                // Look for inputs under the jvm key first.
                machines += calculateMachinesKeyFromSection(this, config.getConfig("jvm"))
            }
            // The top level is searched only when the jvm section yields no machines, so jvm
            // inputs take precedence.
            if (machines.isEmpty()) {
                // Nothing found under the jvm key. Search the top level scope for inputs.
                machines += calculateMachinesKeyFromSection(this, config)
            }

            // An OS with no inputs section of its own is dropped, even if the generic inputs
            // matched it.
            if (!config.hasPath("mac.inputs"))
                machines.removeIf { it.os == OperatingSystems.macOS }
            if (!config.hasPath("windows.inputs"))
                machines.removeIf { it.os == OperatingSystems.Windows }
            if (!config.hasPath("linux.inputs"))
                machines.removeIf { it.os == OperatingSystems.Linux }

            // Drop anything that isn't a supported machine.
            machines.removeIf { it !in Conveyor.supportedMachines }

            additionalKeys["machines"] = machines.joinToString(prefix = "[ ", postfix = " ]")
        }

        derive("vendor", "vendor-fsname") { it.toKebabCase().replace(' ', '-') }
        derive("vendor-fsname", "long-fsname") { vendor -> "$vendor.$fsname" }
        derive("vendor-fsname", "long-fsname-dir") { vendor -> "$vendor.$fsname" }
        derive("fsname", "long-fsname") { it }
        derive("fsname", "long-fsname-dir") { it }
        derive("vendor", "display-name") { "$it ${fsNameToDisplayName(fsname)}" }
        derive("fsname", "display-name") { fsNameToDisplayName(it) }

        try {
            // An unresolved base URL is turned into a user-facing error that names both keys that
            // could supply the host.
            derive("site.base-url", "site.host") { baseURL -> URI(baseURL).host }
        } catch (e: ConfigException.NotResolved) {
            throw UserError("You must specify either the app.site.base-url or app.site.host keys to point to the site where the download repository will be hosted.")
        }
        derive("site.base-url", "rdns-name") { base -> URI(base).host.split('.').reversed().joinToString(".") + '.' + fsname }

        // The Windows version quad is taken from the numeric start of the version string.
        derive("version", "windows.manifests.version-quad") { versionString ->
            var numericPart = versionString.takeWhile { it.isDigit() || it == '.' }
            val versions = numericPart.split('.').take(4).toMutableList() // Only the first 4 entries fit in the quad.
            val revision = config.getInt("revision")
            if (revision > 0) {
                // Put the revision into the quad.
                if (versions.size == 4)
                    PrintUtils.printWarning("Your version number already contains 4 components, leaving no space in the Windows version quad for the revision number.")
                else {
                    // The revision goes in the fourth slot.
                    while (versions.size < 3)
                        versions += "0"
                    versions += revision.toString()
                }
            }
            while (versions.size < 4)
                versions += "0"
            versions.joinToString(".")
        }
    }

    private fun fsNameToDisplayName(fsName: String): String {
        // Words from the first one starting with a digit onwards are dropped. For example,
        // "my-app-2" becomes "My App".
        return fsName.split('-', '.')
            .takeWhile { !it[0].isDigit() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
    }

    private fun rejectUnparseableFirstFile(pair: Pair<String, String?>?) {
        if (pair == null)
            throw UserError("No explicit name/version are supplied but the first input could not be parsed, so we can't derive appropriate default values. Please specify the fsname and version keys specifically, or make sure your primary application file is the first input (without globbing).")
    }

    private fun calculateMachinesKeyFromSection(enhancer: AppConfigEnhancer, section: Config) : SortedSet<Machine> {
        var machines = ArrayList<Machine>()
        for (machine in Conveyor.supportedMachines) {
            val list = section.inputsFor(machine, enhancer.origin)
            // A null inputs list counts the same as an empty one.
            if (list?.isNotEmpty() == true)
                machines += machine
        }
        return machines.toSortedSet()
    }

    private fun extractNameAndVersionFromFileName(fileName: String): Pair<String, String?>? {
        return try {
            val parts = fileName.split('-', '_')
            if (parts.size == 1)
                // With no dash or underscore there is no version to find. For example, "app.jar"
                // gives name "app" and a null version.
                return Pair(parts[0].split('.').first(), null)

            // The name is everything up to the first part that starts with a digit, the version is the dotted
            // numeric sequence that follows.
            val nameParts = parts.takeWhile { !it[0].isDigit() }
            // Example: "my-app-1.2.3.jar" splits into [my, app, 1.2.3.jar], giving name "my-app".
            // The rest is split on dots into [1, 2, 3, jar] and kept up to the first non-digit
            // part, giving version "1.2.3".
            val version = parts.drop(nameParts.size)
                .joinToString("-")
                .split('.')
                .takeWhile { it[0].isDigit() }
                .joinToString(".")

            Pair(nameParts.joinToString("-"), version)
        } catch (e: Exception) {
            Logger.debug { "Could not extract a name and version from $fileName: $e" }
            null
        }
    }
}
