package hydraulic.conveyor.mac

import java.nio.file.Path

/**
 * Adds a load command for the dylib at [dylibPath] (LC_LOAD_WEAK_DYLIB if [weak], else LC_LOAD_DYLIB) to every
 * slice of the thin or fat Mach-O file [exe], in place, using the padding after the existing load commands.
 * Must run before signing.
 */
fun injectMacDylib(exe: Path, dylibPath: String, weak: Boolean): Unit = TODO("[mac]")
