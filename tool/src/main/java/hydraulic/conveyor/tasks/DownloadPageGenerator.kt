package hydraulic.conveyor.tasks

import hydraulic.utils.error.UserError

import java.nio.file.Path
import kotlin.io.path.readText

/**
 * Renders the site's download page, one page per language code. The template is `download.html` from the [template]
 * directory if given, else the built-in one.
 *
 * Template syntax: `{{name}}` is replaced by the HTML-escaped value; `{{#name}}…{{/name}}` is kept only when the
 * value is set (true, or a non-empty string), `{{^name}}…{{/name}}` only when it isn't. Names: the fields of
 * [DownloadPageParams] (displayName, latestVersion, logo, logoSize, baseURL, generatorName, the has… flags and
 * debianCliInstructions as lines), `lang`, and each download key (appinstaller, msix, exe, winScript, winzip, debian,
 * tarball, macAmd64, macAarch64, macScript) giving its URL.
 */
class DownloadPageGenerator(private val template: Path?) {
    /**
     * The template is read once, on the first generate call. A custom directory must hold
     * download.html or reading fails; the built-in resource is used only when template is null.
     */
    private val templateText: String by lazy {
        template?.resolve("download.html")?.readText()
            ?: DownloadPageGenerator::class.java.getResourceAsStream("download.html")!!.use { it.readBytes().decodeToString() }
    }

    /** Language code to page. */
    fun generate(params: DownloadPageParams): Map<String, String> =
        params.languageCodes.associateWith { render(templateText, variables(params, it)) }

    private fun variables(params: DownloadPageParams, lang: String): Map<String, Any?> = mapOf(
        "displayName" to params.displayName,
        "latestVersion" to params.latestVersion,
        "logo" to params.logo,
        "logoSize" to params.logoSize.toString(),
        "baseURL" to params.baseURL.toString(),
        "generatorName" to params.generatorName,
        "lang" to lang,
        "hasMac" to params.hasMac,
        "hasMSIX" to params.hasMSIX,
        "hasWinZip" to params.hasWinZip,
        "hasWindowsOnlyZip" to params.hasWindowsOnlyZip,
        "hasWindows" to params.hasWindows,
        "hasDebian" to params.hasDebian,
        "debianCliInstructions" to params.debianCliInstructions.joinToString("\n"),
    ) + downloadKeys.associateWith { params.downloadURLs[it]?.url }

    private fun render(text: String, variables: Map<String, Any?>): String {
        fun lookup(name: String): Any? {
            if (name !in variables) throw UserError("The download page template uses an unknown name: $name")
            return variables[name]
        }
        // logoSize and baseURL are always strings, so as section names they always count as set.
        fun isSet(value: Any?) = value == true || (value is String && value.isNotEmpty())

        var result = text
        // Sections are expanded from the innermost outwards until none are left.
        while (true) {
            // The regex only matches a section whose body opens no further section. So in
            // {{#hasMac}}a{{^logo}}b{{/logo}}{{/hasMac}} the logo section is expanded first and
            // hasMac on the next pass.
            val expanded = sectionRegex.replace(result) { m ->
                val (kind, name, body) = m.destructured
                if (isSet(lookup(name)) == (kind == "#")) body else ""
            }
            if (expanded == result) break
            result = expanded
        }
        // This runs after sections, so variables inside removed sections are never looked up, and
        // a null value renders as empty text.
        return variableRegex.replace(result) { m -> escapeHTML(lookup(m.groupValues[1])?.toString() ?: "") }
    }

    /**
     * The & is replaced first so the entities added by the later replacements are not escaped
     * again.
     */
    private fun escapeHTML(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    private companion object {
        val downloadKeys = listOf("appinstaller", "msix", "exe", "winScript", "winzip", "debian", "tarball", "macAmd64", "macAarch64", "macScript")
        val sectionRegex = Regex("""\{\{([#^])(\w+)}}((?:(?!\{\{[#^]).)*?)\{\{/\2}}""", RegexOption.DOT_MATCHES_ALL)
        val variableRegex = Regex("""\{\{(\w+)}}""")
    }
}
