package hydraulic.shell

/**
 * Matches '/'-separated paths against Ant-style patterns: `?` is one character, `*` any characters within a segment
 * and `**` any number of segments.
 */
internal class AntPathMatcher {
    fun match(pattern: String, path: String): Boolean {
        // tokenize drops the leading slash, so whether there is one has to agree here.
        if (pattern.startsWith('/') != path.startsWith('/')) return false
        return matchSegments(tokenize(pattern), 0, tokenize(path), 0)
    }

    private fun matchSegments(pattern: List<String>, pi: Int, path: List<String>, si: Int): Boolean = when {
        pi == pattern.size -> si == path.size
        pattern[pi] == "**" -> (si..path.size).any { matchSegments(pattern, pi + 1, path, it) }
        si == path.size -> false
        else -> segmentRegex(pattern[pi]).matches(path[si]) && matchSegments(pattern, pi + 1, path, si + 1)
    }

    /**
     * All other text is escaped, so only '*' and '?' act as wildcards. '*' can't cross a '/'
     * because each segment is matched on its own.
     */
    private fun segmentRegex(segment: String): Regex = Regex(segment.split('*').joinToString(".*") { part ->
        part.split('?').joinToString(".") { Regex.escape(it) }
    })

    /**
     * Returns the part of [path] matched by the wildcard part of [pattern], starting from the first pattern segment
     * with a wildcard, e.g. `/a/` + `**` and `/a/b/c` gives `b/c`. A pattern without wildcards gives "".
     */
    fun extractPathWithinPattern(pattern: String, path: String): String {
        val patternParts = tokenize(pattern)
        val pathParts = tokenize(path)
        val first = patternParts.indexOfFirst { '*' in it || '?' in it }
        if (first < 0) return ""
        // Segments are taken by position only; this doesn't check that path matches pattern.
        return pathParts.drop(first).joinToString("/")
    }

    private fun tokenize(s: String) = s.split('/').filter { it.isNotEmpty() }
}
