/*
 * Scoped helpers that create a Shell and close it after the body, or run a block in another
 * directory and return afterwards.
 */
package hydraulic.shell.kotlin

import hydraulic.shell.Shell

import java.nio.file.Path

inline fun <T> Shell(
    directory: Path = Path.of("."),
    body: Shell.() -> T
) = Shell(directory).use(body)

inline fun <T> Shell(
    directory: String,
    body: Shell.() -> T
) = Shell(Path.of(directory)).use(body)

inline fun <T> Shell.cd(
    newDirectory: Path,
    andCreate: Boolean = true,
    block: () -> T,
): T {
    cd(newDirectory, andCreate)
    return try {
        block()
    } finally {
        back()
    }
}
