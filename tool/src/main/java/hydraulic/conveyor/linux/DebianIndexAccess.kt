package hydraulic.conveyor.linux

import hydraulic.progress.inputStreamWithProgress
import hydraulic.types.progress.Progress
import java.nio.file.Path
import java.util.zip.GZIPInputStream

class DebianIndexAccess(private val contentsFile: Path) {
    /**
     * Scans a Debian package index contents view for the given names, returning a map
     * of the paths of the found files and the packages they belong to.
     */
    fun scan(fileNames: Set<String>, progressTracker: Progress.Consumer): Map<String, List<String>> {
        // The index is gzip-compressed and read line by line, and lines are filtered in parallel.
        // When two matching lines share a path, toMap keeps the last pair it meets. The file is
        // closed when the scan ends.
        return GZIPInputStream(contentsFile.inputStreamWithProgress(progressTracker, "Scanning Debian package index"))
            .bufferedReader().use { reader ->
                reader.lines()
                    .parallel()
                    .filter { lineMatches(fileNames, it) }
                    .map { splitLine(it) }
                    .toList()
                    .toMap()
            }
    }

    private fun lineMatches(fileNames: Set<String>, s: String): Boolean {
        if (s.contains("FILE") && s.contains("LOCATION"))
            return false  // Ignore the header line.

        // e.g. for /usr/bin/java: "usr/bin/java                  universe/java/openjdk-11-jdk-headless"
        val path = s.substringBeforeLast(' ').trim()
        // Matching uses endsWith, so "java" also matches "usr/bin/myjava". Callers should pass
        // names with a leading slash or directory part if they need an exact file.
        return fileNames.any { path.endsWith(it) }
    }

    private fun splitLine(s: String): Pair<String, List<String>> {
        val lastSpace = s.indexOfLast { it.isWhitespace() }
        // The range 0..lastSpace includes the whitespace at lastSpace, which trim then drops.
        // afterSpace starts at lastSpace for the same reason. For "usr/bin/java   a/b,c/d" this
        // yields the packages ["a/b", "c/d"].
        val beforeSpace = s.substring(0..lastSpace).trim()
        val afterSpace = s.substring(lastSpace).trim()
        return beforeSpace to afterSpace.split(',')
    }
}
