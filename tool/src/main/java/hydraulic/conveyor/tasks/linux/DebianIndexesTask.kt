package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.linux.DebianIndexAccess
import hydraulic.conveyor.linux.debianArchitecture
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.kotlin.utils.singleEntry
import hydraulic.shell.Shell

import java.net.URI
import java.nio.file.Path

class DebianIndexesTask(build: Build, private val distribution: Distribution) :
    CachedBuildTask<DebianIndexAccess>(build, 1) {

    override val cacheKey: String get() = "Index $distribution"

    override val usesNetwork: Boolean get() = true

    override fun build(shell: Shell) {
        // Any listed URL serves the same index, so a random pick spreads load across mirrors.
        shell.wget(distribution.urls.random())
    }

    override fun loadFrom(cacheEntry: Path): DebianIndexAccess {
        // The download leaves exactly one file in the cache entry.
        return DebianIndexAccess(cacheEntry.singleEntry)
    }

    class Distribution(baseURL: URI, mirrors: List<URI> = listOf<URI>(), dist: String, arch: CPUArchitecture) {
        /**
         * The first URL is always baseURL, mirrors follow; each resolves to the Contents index for
         * this dist and arch, e.g. "dists/focal/Contents-arm64.gz" for AARCH64 (Debian's architecture name).
         */
        val urls = (listOf(baseURL) + mirrors).map {
            it.resolve("dists/$dist/Contents-${debianArchitecture(arch)}.gz")
        }

        /**
         * Uses only the base URL, so the cache key stays the same whichever mirror is picked.
         */
        override fun toString() = urls.first().toString()
    }

    companion object {
        val UBUNTU_ARCHIVE = URI.create("http://archive.ubuntu.com/ubuntu/")
        val DEBIAN_ARCHIVE = URI.create("http://ftp.debian.org/debian/")
        /** Ubuntu's archive for architectures other than amd64 and i386, e.g. arm64. */
        val UBUNTU_PORTS = URI.create("http://ports.ubuntu.com/ubuntu-ports/")
    }
}
