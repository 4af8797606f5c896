/*
 * Copies a project template bundled with the app into an output directory, then rewrites the
 * template's placeholder strings to match the user's reverse DNS name. Each subcommand calls
 * generateSample with a template name and a lambda of per-template edits. generateSample derives
 * the names with prepare, clears or creates the target with outputDirSafetyCheck, copies the
 * template, changes into the copy and runs the lambda before the shared conveyor.conf edits. The
 * Shell's working directory is shared state, so the lambdas' relative paths depend on the cd into
 * the output directory.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.fromKebabCaseTo
import hydraulic.kotlin.utils.text.withSpacesBetweenRunTogetherWords
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.ParentCommand

@Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    description = ["Generates sample projects from a template, pre-configured to use Conveyor."]
)
class GenerateCommand {

    /**
     * Injected by picocli; it is used only to supply the progress tracker to the Shell.
     */
    @ParentCommand
    lateinit var parent: Conveyor

    @Command(
        name = "javafx",
        description = ["Creates a template JavaFX project that uses Gradle and Conveyor together."]
    )
    /**
     * For --rdns com.example.my-app, the package becomes com.example.my_app and the directory
     * becomes com/example/my_app.
     */
    fun javafx(@Mixin opts: GenerateOpts) = generateSample("javafx", opts, "Now run `./gradlew jar` followed by `conveyor make site`") { shell, names ->
        shell.mkdir("src/main/java/" + names.javaPackageDir)
        shell.mkdir("src/main/resources/" + names.javaPackageDir)
        // The package placeholder is replaced in every file under src/main before the move, so
        // find still sees the template's original layout.
        for (path in shell.find("src/main/**"))
            shell.edit(path, "com.example.javafxapp", names.javaPackageName)
        shell.mv("src/main/java/javafxapp", "src/main/java/" + names.javaPackageDir)
        shell.mv("src/main/resources/javafxapp", "src/main/resources/" + names.javaPackageDir)
        shell.edit("build.gradle", "com.example.javafxapp", names.javaPackageName)
        // Only the exact text group 'com.example' is replaced, so the Gradle group gets the rDNS
        // name minus its last component.
        shell.edit("build.gradle", "group 'com.example'", "group '" + names.groupName + "'")
    }

    @Command(
        name = "compose",
        description = ["Creates a template Jetpack Compose for Desktop project that uses Gradle and Conveyor together."]
    )
    fun compose(@Mixin opts: GenerateOpts) = generateSample("compose", opts, "Now run `./gradlew jar` followed by `conveyor make site`") { shell, names ->
        shell.edit("build.gradle.kts", "com.example", names.groupName)
        // The Gradle root project name becomes the last rDNS component, for example my-app.
        shell.edit("settings.gradle.kts", "rootProject.name = \"compose-desktop\"", "rootProject.name = \"${names.projectName}\"")
    }

    @Command(
        name = "cmake",
        description = ["Creates a template C++ app that uses OpenGL and CMake."]
    )
    fun cmake(@Mixin opts: GenerateOpts) = generateSample("cmake", opts, "Now read the README.md file") { shell, names ->
        shell.edit("CMakeLists.txt", "gl_cmake", names.projectName)
    }

    @Command(
        name = "electron",
        description = ["Creates a minimal hello world Electron project."]
    )
    fun electron(@Mixin opts: GenerateOpts) = generateSample("electron", opts, "Now run `npm install` followed by `conveyor make site`") { shell, names ->
        shell.edit("package.json", "\"name\": \"template-app\",", "\"name\": \"${names.projectName}\",")
        // Electron is the only template here that takes the full rDNS name.
        shell.edit("conveyor.conf", "rdns-name = com.example.template-app", "rdns-name = ${names.rdnsName}")
        shell.edit("index.html", "Template App", getDisplayName(opts, names))
    }

    /**
     * The order matters: the names are derived, the target is made safe, the template is copied,
     * the shell changes into the copy, the per-template edits run, and then the shared edits run.
     */
    private fun generateSample(sampleName: String, opts: GenerateOpts, instructions: String, body: (Shell, Names) -> Unit) {
        Shell(Path.of(".")).use { shell ->
            shell.trackProgressWith(parent.progressTracker)
            val (outDir, names) = prepare(opts)

            // This runs before the copy, so an existing unmarked or edited directory stops the
            // command before anything is written.
            outputDirSafetyCheck(shell, outDir)

            val appDir = Path.of(System.getProperty("app.dir"))
            val srcDir = with(shell) { appDir / "project-templates" / sampleName }
            // If the template is missing under app.dir, this throws IllegalStateException rather
            // than a UserError.
            check(srcDir.exists())

            shell.cp(srcDir, outDir)
            try {
                // After this, all the relative paths in body and the edits below resolve inside
                // outDir.
                shell.cd(outDir)
                shell.rm(".idea")

                body(shell, names)

                // The value is quoted so a display name with spaces, such as My Cool Project,
                // stays a single value.
                shell.edit("conveyor.conf", "display-name = Template App", "display-name = \"" + getDisplayName(opts, names) + "\"")
                shell.edit("conveyor.conf", "fsname = template-app", "fsname = \"${names.projectName}\"")

                println(shell.tree())
                println()
                println(MimeTypedString.markdown("A project directory has been generated for you at '$outDir'."))
                println(MimeTypedString.markdown("$instructions in the `${outDir.name}` directory."))
            } finally {
                // Mark the directory as having been manipulated by this process.
                shell.mark(".", "sample-project", Shell.MarkType.METADATA)
            }
        }
    }

    /**
     * An explicit --display-name wins; otherwise "my-cool-project" becomes PascalCase and then
     * gets spaces between words, giving "My Cool Project".
     */
    private fun getDisplayName(opts: GenerateOpts, names: Names): String = opts.displayName ?: run {
        fromKebabCaseTo(names.projectName, CasingStyle.PASCAL_CASE).withSpacesBetweenRunTogetherWords()
    }

    /**
     * These are forms of the --rdns value, each used by a different template's edits.
     */
    private data class Names(
        val rdnsName: String,
        val javaPackageDir: String,
        val javaPackageName: String,
        val groupName: String,
        val projectName: String,
    )

    /**
     * For com.example.my-cool-project, the project name and default output directory are
     * my-cool-project and the group is com.example. For a single component such as myapp, the
     * group falls back to myapp itself.
     */
    private fun prepare(opts: GenerateOpts): Pair<Path, Names> {
        UserError.verify(
            opts.rdnsName.all { it.isLetterOrDigit() || it == '.' || it == '-' },
            "The rDNS name must consist only of letters, digits, dots and dashes."
        )
        /**
         * An empty name passes the character check above, because all is true on an empty string,
         * so this check is what catches it.
         */
        UserError.verify(
            opts.rdnsName.isNotBlank(),
            "RDNS name must be specified (use something like com.example.myproject if unsure what to put here)"
        )
        val components = opts.rdnsName.split('.')
        val projectName = components.last()
        /**
         * dropLast(1) leaves nothing when there is only one component, which triggers the fallback
         * to the whole rDNS name.
         */
        val groupName = components.dropLast(1).joinToString(".").takeIf(String::isNotBlank) ?: opts.rdnsName
        PrintUtils.printInfo("Generating sample project $projectName")
        val outDir = opts.outputPath ?: Path.of(projectName)
        return Pair(outDir, Names(
            rdnsName = opts.rdnsName,
            // Dashes aren't legal in Java identifiers.
            javaPackageDir = components.joinToString("/") { it.replace('-', '_') },
            javaPackageName = components.joinToString(".") { it.replace('-', '_') },
            groupName = groupName,
            projectName = projectName
        ))
    }

    /**
     * Every occurrence is replaced. If the placeholder is absent, the file is rewritten unchanged
     * and no error is raised.
     */
    private fun Shell.edit(path: String, toReplace: String, replaceWith: String) = write(path, read(path).replace(toReplace, replaceWith))
    private fun Shell.edit(path: Path, toReplace: String, replaceWith: String) = write(path, read(path).replace(toReplace, replaceWith))

    /**
     * Deletes an existing output directory only if an earlier run marked it and nothing in it has
     * changed since. Otherwise it refuses with a UserError.
     */
    private fun outputDirSafetyCheck(shell: Shell, dir: Path) {
        if (!dir.exists()) {
            // No dir exists. We'll create it - no risk of deleting anything.
            dir.createDirectories()
            return
        }

        // A directory is present. Is it something we created to begin with?
        UserError.verify(dir.isDirectory(), "Output path already exists and isn't a directory.")

        // Check it was marked by us before as being a directory we wrote into to begin with. Otherwise if the user
        // ran this command wrong, could delete some unrelated project folder.
        if (!shell.marked(dir, "sample-project"))
            throw UserError("Output directory already exists and wasn't created by Conveyor.")

        // Only if nothing in the dir was modified since the mark is it safe to delete.
        if (shell.modifiedSinceMark(dir, "sample-project", false))
            throw UserError("The output path $dir has been modified since a project was last created there.")

        // At this point the directory is marked and unmodified, so it is removed before the
        // template is copied in.
        shell.rm(dir)
    }

    /**
     * Picocli mixin shared by every subcommand, so each one accepts the same three options.
     */
    class GenerateOpts {
        @CommandLine.Option(
            names = ["--rdns"],
            description = ["A reverse DNS name to identify the project (e.g. com.example.my-cool-project)"],
            paramLabel = "com.foo.project-name",
            required = true
        )
        lateinit var rdnsName: String

        @CommandLine.Option(
            names = ["--display-name"],
            description = ["The application name users will see in the UI. Derived from the RDNS name if not specified."],
            paramLabel = "\"Project Name\"",
            required = false
        )
        /**
         * When this is null, getDisplayName derives the name from the last rDNS component.
         */
        var displayName: String? = null

        @CommandLine.Option(
            names = ["--output-dir"],
            description = ["The directory in which to place the project. Defaults to the last component of the rdns name."],
            paramLabel = "DIR",
            required = false
        )
        /**
         * When this is null, prepare uses the last rDNS component, resolved against the current
         * directory.
         */
        var outputPath: Path? = null
    }
}
