package hydraulic.conveyor.mac

import org.tinylog.kotlin.Logger

import java.nio.file.Path

/**
 * Stand-in: the launcher resources this is called on are hidden by the code, and this project decodes none of them.
 * It leaves [path] exactly as it was copied.
 */
fun deobfuscateBinary(path: Path) {
    // Only logs at debug level. The file at path is neither read nor written here.
    Logger.debug { "Not decoding $path: deobfuscateBinary is a stand-in that leaves files unchanged" }
}
