/*
 * Exposes an executable jar as a ToolProvider named after the jar's file name. Each run reads the
 * manifest's Main-Class and loads it in a new class loader whose parent is the platform loader. It
 * then checks that main is public, static and void, and calls it reflectively.
 */
package hydraulic.shell.impl

import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.jar.JarFile
import java.util.spi.ToolProvider

internal class JarToolProviderWrapper(private val jar: Path) : ToolProvider {
    override fun name() = jar.fileName.toString()

    override fun run(
        out: PrintWriter,
        err: PrintWriter,
        vararg args: String,
    ): Int {
        // The jar is opened on every run, only to read the manifest, and closed again.
        val mainClassName =
            JarFile(jar.toFile()).use { it.manifest.mainAttributes.getValue("Main-Class") }
                ?: throw IllegalArgumentException("$jar does not contain a Main-Class entry")
        val loaderName = name()
        val urls = arrayOf(jar.toUri().toURL())
        // With the platform loader as parent, application classpath classes stay out of view, so
        // the jar's own classes are the ones loaded.
        val classLoader = URLClassLoader(loaderName, urls, ClassLoader.getPlatformClassLoader())
        val mainClass = classLoader.loadClass(mainClassName)
        // getMethod finds only public methods and throws NoSuchMethodException when there is no
        // main(String[]).
        val mainMethod = mainClass.getMethod("main", Array<String>::class.java)
        val modifiers: Int = mainMethod.modifiers

        require(Modifier.isStatic(modifiers)) { "The main method of ${mainClass.name} is not marked static." }
        require(Modifier.isPublic(modifiers)) { "The main method of ${mainClass.name} is not public." }
        require(mainMethod.returnType == Void.TYPE) { "The main method of ${mainClass.name} does not return void." }
        try {
            mainMethod.invoke(null, args)
            return 0
        } catch (e: InvocationTargetException) {
            // Unwraps the reflective wrapper, so the caller sees the exception that main itself
            // threw.
            throw e.cause!!
        }
    }
}
