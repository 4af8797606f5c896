package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject

import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion

import java.nio.file.Path

/**
 * Apple code signing of a bundle in pure JVM code: nested bundles first, then every Mach-O file (thin or fat) gets a
 * code directory, requirements, entitlements and a CMS signature, then the bundle's resources are sealed. The
 * code directory hashes and the certificate's common name are recorded on the bundle ([MacBundle.codeDirectoryHashes],
 * [MacBundle.commonName]).
 *
 * @param minSystemVersion The oldest macOS the bundle supports, which decides the hash types used.
 */
class MacBundleSigner(private val key: X509SigningKey, private val minSystemVersion: ComparableVersion) {
    fun sign(bundleDir: Path, entitlements: ConfigObject, progress: Progress.Consumer): Unit = TODO("[mac]")
}
