/*
 * Exercises Shell end to end: each test builds one with Shell(tmp) { ... }, and the block calls
 * the shell's operations directly, with relative String and Path arguments resolving against the
 * current shell directory. The tests cover copying with symlink handling and remap rules, archive
 * round trips, subprocess output and failures, downloads from a local HTTP server, missing-path
 * errors, scripts written as strings, and replacing and removing links. String writes come back
 * with a trailing newline, which is why many expected reads end in one.
 */
package hydraulic.shell

import com.sun.net.httpserver.HttpServer
import hydraulic.shell.kotlin.Shell
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.util.function.Consumer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ShellTest {
    /**
     * JUnit injects a fresh directory per test, so no test sees files another one made.
     */
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `cp keeps symlinks and applies remap rules, tree lists the copy, marks notice changes`() {
        Shell(tmp) {
            write("src/a/b.txt", "hi")
            // The link target is relative to the link's own directory, src, so it points at
            // src/a/b.txt.
            symLink("a/b.txt", "src/link")
            cp("src", "dst")
            // The copy holds the link itself, shown as link -> a/b.txt, not a second copy of
            // b.txt.
            assertEquals("dst/\n├── a/\n│   └── b.txt\n└── link -> a/b.txt\n", tree("dst"))

            mark("dst", "copied", Shell.MarkType.CONTENT)
            assertTrue(marked("dst", "copied"))
            assertFalse(marked("dst", "other"))
            // Right after marking, the content is unchanged since the mark.
            assertFalse(modifiedSinceMark("dst", "copied", false))
            write("dst/a/b.txt", "changed")
            // After the write, a call with true reports the change, and the following call with
            // false reports none.
            assertTrue(modifiedSinceMark("dst", "copied", true))
            assertFalse(modifiedSinceMark("dst", "copied", false))

            write("jars/top.jar", "")
            write("jars/lib/x.jar", "")
            copyOptions.remapSpec = RemapSpec("-*.jar")   // leaves out top-level jars only
            cp("jars", "nojars")
            // findAsStringPaths gives paths relative to the directory searched, so the nested jar
            // shows as lib/x.jar.
            assertEquals(listOf("lib/x.jar"), findAsStringPaths("**", "nojars"))
        }
    }

    @Test
    fun `archives round trip contents and modes`() {
        Shell(tmp) {
            write("arc/bin/run.sh", "echo hi")
            chmod("arc/bin/run.sh", "755", "")
            // cp to a name ending in .zip or .tar.gz builds an archive, which unzip then unpacks
            // into a folder.
            for (ext in listOf("zip", "tar.gz")) {
                cp("arc", "out.$ext")
                unzip("out.$ext", "x-$ext")
                assertEquals("echo hi\n", read("x-$ext/bin/run.sh"))
                // The 755 mode has to survive packing and unpacking in both formats.
                assertEquals("rwxr-xr-x", PosixFilePermissions.toString(readMode("x-$ext/bin/run.sh")))
            }
        }
    }

    @Test
    fun `commands return output and failures raise SubprocessFailed`() {
        Shell(tmp) {
            // cmd returns STDOUT as is, trailing newline included.
            assertEquals("hello\n", cmd("echo", "hello"))
            // The string is split like a shell line, so 'a b' reaches echo as one argument; the
            // result comes back without the newline.
            assertEquals("a b", "echo 'a b'".get<String>())
            assertTrue("jar --version".get<String>().startsWith("jar "))   // in-JVM ToolProvider
            val e = assertThrows<SubprocessFailed> { cmd("sh", "-c", "echo oops >&2; exit 3") }
            // errorCode holds the exit status and stdErrLastLines the last lines written to
            // STDERR.
            assertEquals(3, e.errorCode)
            assertEquals(listOf("oops"), e.stdErrLastLines)
        }
    }

    @Test
    fun `wget saves the file and fails on HTTP errors`() {
        // Port 0 asks the system for any free port on the loopback address, read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/files/data.txt") { ex ->
            val body = "payload".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            Shell(tmp) {
                val base = "http://127.0.0.1:${server.address.port}"
                val got = wget("$base/files/data.txt")
                // wget saves into the shell directory under the URL's last path segment and
                // returns that path.
                assertEquals(tmp.resolve("data.txt"), got)
                assertEquals("payload", got.readText())
                // A 404 raises Shell.HttpException carrying the status code.
                assertEquals(404, assertThrows<Shell.HttpException> { wget("$base/missing") }.statusCode)
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `a missing path names the reason and the likely typo`() {
        Shell(tmp) {
            write("conf/app.conf", "x")
            // The missing name app.cnf sits beside app.conf, which is reported as the most similar
            // name.
            val e = assertThrows<ExtendedNoSuchFileException> { assertExists("conf/app.cnf", "the app needs its config") }
            assertTrue(e.messagePlusJustification.endsWith("the app needs its config"))
            assertEquals("app.conf", e.mostSimilarFileName)
        }
    }

    @Test
    fun `scripts skip blank lines, drain output nobody reads and run a command named by its path in the shell directory`() {
        // If a command blocked on output that nobody reads, the test fails after 60 seconds
        // instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(60)) {
            Shell(tmp) {
                // Running the string runs it as a script: the blank line is skipped, and only the
                // line marked >return:string gives the result, so a is not in it.
                assertEquals("b", "echo a\n\necho b >return:string"())
                // Only STDERR is redirected, and a handler reads one byte: the rest of STDOUT mustn't block the command.
                val errors = StringBuilder()
                "head -c 200000 /dev/zero 2>arg:1"(errors)
                // 2>arg:1 sends STDERR to the first argument, the StringBuilder; head writes
                // nothing there, so it stays empty.
                assertEquals("", errors.toString())
                "head -c 200000 /dev/zero >arg:1"(object : Consumer<InputStream> { override fun accept(t: InputStream) { t.read() } })
                write("tool.sh", "#!/bin/sh\necho tool")
                chmod("tool.sh", "755", "")
                // A script named by its absolute path in the shell directory runs like any
                // command.
                assertEquals("tool\n", cmd(tmp.resolve("tool.sh").toString()))
            }
        }
    }

    @Test
    fun `cp copies the file behind an outside link into a remapped folder and keeps a cycle of links`() {
        assertTimeoutPreemptively(Duration.ofSeconds(60)) {
            Shell(tmp) {
                // With FOLLOW_EXTERNAL, a link leading outside the copied tree is copied as the
                // file it points to.
                symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
                write("outside/data.txt", "data")
                write("src/sub/keep.txt", "keep")
                // From src/sub, two levels up is the shell directory, so the link reaches
                // outside/data.txt.
                symLink("../../outside/data.txt", "src/sub/link")
                copyOptions.remapSpec = RemapSpec("sub/link -> other/link")
                cp("src", "remapped")
                // The followed link's contents arrive at the remapped place, while keep.txt keeps
                // its own path.
                assertEquals("data\n", read("remapped/other/link"))
                assertEquals("keep\n", read("remapped/sub/keep.txt"))

                copyOptions.remapSpec = null
                mkdir("cycle")
                // a and b point at each other, so following either never ends; cp must still
                // finish.
                symLink("b", "cycle/a")
                symLink("a", "cycle/b")
                cp("cycle", "cycle-copy")
                assertEquals(Path.of("b"), tmp.resolve("cycle-copy/a").readSymbolicLink())
                // Links that stay inside the tree are copied as links with their targets
                // unchanged.
                assertEquals(Path.of("a"), tmp.resolve("cycle-copy/b").readSymbolicLink())
                // exists reports false for a link in the cycle, though the link entry itself is on
                // disk.
                assertFalse(exists("cycle/a"))
            }
        }
    }

    @Test
    fun `unzip refuses an entry that would land beside the destination folder`() {
        ZipOutputStream(tmp.resolve("up.zip").outputStream()).use {
            // Unpacked into x, this entry name would resolve to tmp/beside.txt, outside the
            // destination.
            it.putNextEntry(ZipEntry("../beside.txt"))
            it.write("x".toByteArray())
            it.closeEntry()
        }
        Shell(tmp) {
            assertThrows<UserError> { unzip("up.zip", "x") }
            // The refusal comes before anything is written beside the destination.
            assertFalse(tmp.resolve("beside.txt").exists())
        }
    }

    @Test
    fun `relative paths resolve against the shell directory`() {
        Shell(tmp) {
            // Every relative path after this resolves under tmp/sub, as the direct Files reads
            // confirm.
            cd("sub")
            write("gone.txt", "x")
            rm(Path.of("gone.txt"))
            assertFalse(exists("gone.txt"))

            write(Path.of("bytes.bin"), byteArrayOf(1, 2))
            assertEquals(listOf<Byte>(1, 2), Files.readAllBytes(tmp.resolve("sub/bytes.bin")).toList())
            symLink(Path.of("bytes.bin"), Path.of("link"))
            // The link stores its target as given, relative, not resolved against the shell
            // directory.
            assertEquals(Path.of("bytes.bin"), Files.readSymbolicLink(tmp.resolve("sub/link")))

            write("m/a.txt", "a")
            mark(Path.of("m"), "made", Shell.MarkType.CONTENT)
            assertTrue(marked(Path.of("m"), "made"))
            assertFalse(modifiedSinceMark(Path.of("m"), "made", false))

            // String and Path can be mixed in either position.
            hardLink("m/a.txt", Path.of("h1.txt"))
            hardLink(Path.of("m/a.txt"), "h2.txt")
            assertEquals("a\n", read("h1.txt"))
            assertEquals("a\n", read("h2.txt"))

            write("b.txt", "b")
            // diff returns the patch text, and patch applies it to m/a.txt, writing the result to
            // patched.txt; trim drops the trailing newline.
            write("ab.diff", diff(Path.of("m/a.txt"), Path.of("b.txt")))
            patch(Path.of("m/a.txt"), Path.of("ab.diff"), Path.of("patched.txt"))
            assertEquals("b", read("patched.txt").trim())

            cp(Path.of("m"), "c1")
            cp("m", Path.of("c2"))
            tar(Path.of("m"), Path.of("m.tar"))
            // unzip also unpacks a plain .tar made by tar.
            unzip(Path.of("m.tar"), Path.of("u"))
            assertEquals(listOf("a.txt"), findAsStringPaths("**", "c1"))
            assertEquals(listOf("a.txt"), findAsStringPaths("**", "c2"))
            assertEquals(listOf("a.txt"), findAsStringPaths("**", "u"))

            chmod(Path.of("c1/a.txt"), "600", "")
            // Mode 600 reads back as owner read and write only.
            assertEquals("rw-------", PosixFilePermissions.toString(readMode(Path.of("c1/a.txt"))))
            var walked = 0
            parallelWalk(Path.of("c2")) { walked++ }
            // The walk counts the root c2 as well as its one file, giving 2.
            assertEquals(2, walked)
        }
    }

    @Test
    fun `symLink replaces an existing link, whether dangling, to a directory or to a file`() {
        Shell(tmp) {
            mkdir("d")
            write("f.txt", "f")
            symLink("missing", "dangling")
            // Replacing works even while the old link dangles.
            symLink("f.txt", "dangling")
            assertEquals(Path.of("f.txt"), Files.readSymbolicLink(tmp.resolve("dangling")))
            symLink("d", "todir")
            symLink(Path.of("f.txt"), tmp.resolve("todir"))
            assertEquals(Path.of("f.txt"), Files.readSymbolicLink(tmp.resolve("todir")))
            symLink("f.txt", "tofile")
            symLink("d", "tofile")
            assertEquals(Path.of("d"), Files.readSymbolicLink(tmp.resolve("tofile")))
            // Repointing tofile replaced the link, not the file it pointed to, so f.txt is
            // untouched.
            assertEquals("f\n", tmp.resolve("f.txt").readText())
        }
    }

    @Test
    fun `rm and walks leave what links in a tree point to outside it`() {
        Shell(tmp) {
            write("outside/keep.txt", "keep")
            write("outside/sub/deep.txt", "deep")
            // Both following modes must leave the targets of links out of walks and deletes.
            for (following in listOf(Shell.SymlinkFollowing.FOLLOW_EXTERNAL, Shell.SymlinkFollowing.ALWAYS_FOLLOW)) {
                symLinkFollowing = following
                // The tree is made again on each pass because rm removed it in the previous one.
                mkdir("tree")
                symLink("../outside", "tree/dirlink")
                symLink("../outside/keep.txt", "tree/filelink")
                // find must not descend through dirlink into outside.
                assertFalse(tmp.resolve("outside/sub/deep.txt") in find("**", tmp.resolve("tree")))   // not walked into
                rm("tree")
                // NOFOLLOW_LINKS checks the tree entry itself rather than anything a link leads
                // to.
                assertFalse(Files.exists(tmp.resolve("tree"), java.nio.file.LinkOption.NOFOLLOW_LINKS))
                assertEquals("keep\n", tmp.resolve("outside/keep.txt").readText())
                // Neither the linked file nor the contents of the linked directory were deleted.
                assertEquals("deep\n", tmp.resolve("outside/sub/deep.txt").readText())
            }
        }
    }

    @Test
    fun `download options fall back to the Java user agent without a launch command`() {
        // clearProperty returns the old value, restored in finally so later tests still see it.
        val saved = System.clearProperty("sun.java.command")
        try {
            // Without sun.java.command, the default user agent is just Java.
            assertEquals("Java", Shell.DownloadOptions("http://127.0.0.1/").userAgent)
        } finally {
            if (saved != null) System.setProperty("sun.java.command", saved)
        }
    }
}
