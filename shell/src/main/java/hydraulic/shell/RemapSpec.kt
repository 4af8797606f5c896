package hydraulic.shell

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import org.tinylog.kotlin.TaggedLogger
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Spec for how to map copied files into their target directories.
 *
 * Every rule is checked against the source path. Of the matching rules, the one whose pattern leaves the fewest
 * characters of the path unmatched "wins", and the latest such rule wins in the case of a tie.
 */
class RemapSpec(val remapRules: List<Rule>) {
    private val logger = Logger.tag("remap")

    /**
     * Construct an archive remap specification from the given lines of source->destination mappings.
     *
     * Each line has the syntax `pattern -> destination` or `pattern`, or it can exclude patterns with `-pattern`.
     * Blank lines are ignored.
     */
    constructor(spec: String): this(parseRules(spec))

    /**
     * Maps the given path according to the rules.
     *
     * @param path The path to the file, using slashes as separators.
     *
     * @return The path the file should have, or null if the file is excluded.
     */
    fun map(path: String): Path? {
        // Patterns and paths both get a leading slash so a rule written with or without one
        // matches the same files.
        val p = if(path.startsWith('/')) path else "/$path"
        val matcher = AntPathMatcher()

        var mostSpecificRule: Rule? = null
        var pathWithinPattern: String? = null

        for (rule in remapRules) {
            val pattern = if(rule.pattern.startsWith('/')) rule.pattern else "/${rule.pattern}"

            val match = matcher.match(pattern, p)
            logger.trace { "Pattern $pattern matches $p: $match" }
            if (!match) continue
            val matchedFor = matcher.extractPathWithinPattern(pattern, p)
            // With no earlier match the previous best counts as Int.MAX_VALUE, so the first
            // matching rule is always taken.
            val old = pathWithinPattern?.length ?: Int.MAX_VALUE
            logger.trace { "Path within pattern: $matchedFor, previous best length: $old" }
            // Using <= rather than < lets a later rule replace an earlier one with an equally
            // short remainder, so ties go to the latest rule.
            if(matchedFor.length <= old) {
                pathWithinPattern = matchedFor
                mostSpecificRule = rule
            }
        }

        logger.trace { "Most specific rule for $path = $mostSpecificRule" }

        // A path that matches no rule is kept unchanged; an empty rule list maps every path to
        // itself.
        val rule = mostSpecificRule ?: return Paths.get(path)
        return rule.run {
            if(mode == IncludeExclude.EXCLUDE) null
            else target?.let {
                Paths.get(it).resolve(checkNotNull(pathWithinPattern))
            } ?: Paths.get(path)
        }
    }

    enum class IncludeExclude { INCLUDE, EXCLUDE }

    /**
     * A rule to [apply][map] on a path.
     */
    data class Rule(val mode: IncludeExclude, val pattern: String, val target: String?) {
        init {
            if(mode == IncludeExclude.EXCLUDE) {
                // An exclude rule only drops paths, so a target on it would never be used.
                check(target == null) { "Exclude patterns cannot have a target." }
            }
        }
    }

    private companion object {
        /**
         * Translate the given line-based remap spec to a list of rules.
         */
        private fun parseRules(spec: String): List<Rule> {
            return spec.splitToLineList().map(String::trim).mapNotNull {
                if (it.isBlank()) null
                else {
                    // A leading '-' marks an exclusion and is stripped before the pattern is read.
                    val mode = if (it[0] == '-') IncludeExclude.EXCLUDE else IncludeExclude.INCLUDE
                    // Text before " -> " is the pattern, text after it is the target.
                    val parts = it.drop(if (mode == IncludeExclude.EXCLUDE) 1 else 0).split(" -> ")
                    val source = parts[0]
                    // A line holding " -> " twice gives more than two parts and is read as having
                    // no target.
                    val dir = if (parts.size == 2) parts[1] else null

                    // This is reported as a UserError before the Rule constructor's own check
                    // fails with a plain IllegalStateException.
                    if(mode == IncludeExclude.EXCLUDE && dir != null) throw UserError("Exclude rules in a copy/extract spec may not have a target.")

                    Rule(mode, source, dir)
                }
            }
        }

    }
}
