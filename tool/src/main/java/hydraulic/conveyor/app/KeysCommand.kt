/*
 * Implements the picocli keys command, whose subcommands work from one root entropy value stored
 * as app.signing-key in a HOCON defaults file. generate creates that value, or loads it from an
 * existing file, and then writes Apple and Windows certificate signing requests next to the file.
 * passphrase re-encrypts the stored value under a new passphrase and rewrites the file in place.
 * export reads the signing key from the parent's loaded config, derives one key pair per
 * CodeSigningKey.Type and writes them into an output directory. generate and export skip any
 * output file that already exists.
 */
package hydraulic.conveyor.app

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.parser.ConfigDocumentFactory
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.PGPSigningKey
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.sha512
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey
import kotlin.io.path.absolute
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.notExists
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.ParentCommand

@Command(name = "keys", description = ["Create and manage signing keys."])
class KeysCommand {

    /**
     * Injected by picocli, so it is only usable once the command line has been parsed; it supplies
     * the defaults path, the --passphrase value and the loaded config.
     */
    @ParentCommand
    lateinit var parent: Conveyor

    @Command(
        name = "generate",
        description = ["Generates root entropy and deterministically derived CSRs for Mac and Windows."]
    )
    fun generate(
        @Option(
            names = ["--subject", "-s"],
            description = ["An X.500 name to use for the Windows code signing certificate signing request. Defaults to CN=NotSpecified, because CAs will generally ignore this field."],
            paramLabel = "NAME"
        ) subject: String?,
        @Option(
            names = ["-o", "--output"],
            description = ["The directory to place the generated keys in."],
            paramLabel = "DIR"
        ) output: Path?,
        @Option(names = ["--no-passphrase"], description = ["Don't prompt for a passphrase."]) noPassphrase: Boolean
    ) {
        // Used only for the Windows CSR; the Apple CSR subject is fixed below.
        val windowsSubjectName = subject ?: "CN=NotSpecified"

        // With --output the defaults file is DIR/defaults.conf, otherwise the parent's defaults
        // path; both CSRs are written into this file's directory, so they always sit beside it.
        val conf = output?.absolute()?.resolve("defaults.conf") ?: parent.defaultsPath

        val entropy: RootEntropy
        // A new root is created only when no defaults file exists; an existing file is never
        // overwritten and its key is reused instead.
        if (conf.notExists()) {
            conf.parent.createDirectories()
            entropy = RootEntropy.create()
            // A passphrase given on the command line takes priority; the prompt appears only when
            // none was given and --no-passphrase is absent.
            var passphrase = parent.getPassphraseFromCLI()
            if (passphrase == null && !noPassphrase) {
                PrintUtils.printWarning("The passphrase you use for your root key and any PKCS#12 key stores or HSMs must match.")
                passphrase = askPassphrase("Enter a passphrase or press enter for none: ")
            }
            // A confirmation is asked only when a passphrase was entered at the prompt (not given
            // with --passphrase), so pressing enter at the first prompt leaves the root key unencrypted.
            if (passphrase != null && parent.getPassphraseFromCLI() == null) {
                val again = askPassphrase("Enter the passphrase a second time: ")
                UserError.verify(again == passphrase, "The two passphrases didn't match.")
                // Checked after the match test, so entering the same whitespace-only passphrase
                // twice is still rejected.
                UserError.verify(!passphrase.isBlank(), "The passphrase may not be blank.")
            }

            // The root entropy is stored as words encoded with the passphrase, and the
            // notarization block is written commented out for the user to fill in.
            conf.writeText(
                """
                |# Your private root key, from which all other generated keys are deterministically derived.
                |app.signing-key = "${entropy.toWords(passphrase, purpose = "conveyor")}"
                |
                |# Credentials needed for the macOS app approval process.
                |# app.mac.notarization {
                |#   team-id = TODO
                |#   app-specific-password = TODO
                |#   apple-id = "user@host"
                |# }
                """.trimMargin() + System.lineSeparator()
            )
            PrintUtils.printInfo(
                MimeTypedString.markdown("A fresh Conveyor private key has been created in **$conf**${if (passphrase != null) " and encrypted with your passphrase" else ""} - back it up now! All other keys can be derived from this.")
            )
        } else {
            PrintUtils.printWarning("You already have a defaults file, leaving it alone.")
            // The file is parsed only to read app.signing-key; nothing on this branch writes to
            // it.
            val existingConf = ConfigFactory.parseFile(conf.toFile())
            if (!existingConf.hasPath("app.signing-key"))
                throw UserError("Your defaults file is missing a value for app.signing-key, so CSRs cannot be generated.")

            val entropyString = existingConf.getString("app.signing-key")
            var passphrase = parent.getPassphraseFromCLI()
            // On this branch --no-passphrase is not consulted, so the prompt appears whenever no
            // passphrase was given on the command line.
            if (passphrase == null) {
                passphrase = askPassphrase("Root key passphrase (press enter for none): ")
            }
            entropy = loadRootEntropy(entropyString, passphrase)
        }

        // Each CSR is checked separately, so deleting one file and rerunning regenerates only that
        // request.
        val appleCSR = conf.parent.resolve("apple.csr")
        if (appleCSR.notExists()) {
            val key = entropy.deriveKeyPairFromRoot(CodeSigningKey.Type.APPLE)
            appleCSR.writeText(CryptographicFiles.generateCSRForKey("emailAddress=nobody@example.com", key))
            PrintUtils.printInfo(
                MimeTypedString.markdown("A certificate signing request for Apple has been placed in **$appleCSR** - open https://developer.apple.com/account to convert it into an Apple Distribution certificate.")
            )
        } else {
            PrintUtils.printWarning("Skipping $appleCSR because it already exists.")
        }

        val windowsCSR = conf.parent.resolve("windows.csr")
        if (windowsCSR.notExists()) {
            val key = entropy.deriveKeyPairFromRoot(CodeSigningKey.Type.WINDOWS)
            windowsCSR.writeText(CryptographicFiles.generateCSRForKey(windowsSubjectName, key))
            PrintUtils.printInfo(
                MimeTypedString.markdown("A certificate signing request for Windows has been placed in **$windowsCSR** - you can supply this to any standard certificate authority to obtain an Authenticode certificate e.g. https://www.digicert.com")
            )
        } else {
            PrintUtils.printWarning("Skipping $windowsCSR because it already exists.")
        }
    }

    @Command(
        name = "passphrase",
        description = ["Change the passphrase used to encrypt the root key."]
    )
    /**
     * The flow is: read the key from the file, decrypt it with the current passphrase, re-encode
     * it with the new passphrase and rewrite only that value in the file.
     */
    fun changePassphrase(
        @Option(
            names = ["--file", "-f"],
            description = ["Path to the .conf holding your app.signing-key data."],
            paramLabel = "FILE"
        ) keyFilePath: Path? = null
    ) {
        PrintUtils.printWarning(
            """
            This command doesn't change any passphrases on HSMs or key store files, but they must all match.
            You may need to change the password on your other key stores too.
            """.trimIndent()
        )

        val path = keyFilePath ?: parent.defaultsPath
        UserError.verify(path.exists(), "You don't have a user defaults file in $path")

        // Parsed with an ExecIncluder in IGNORE mode, and only to read the key's current value.
        val conf = ConfigFactory.parseFile(
            path.toFile(),
            ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE))
        )
        val key = "app.signing-key"
        UserError.verify(conf.hasPath(key), "No $key setting is found in your user defaults file.")

        // Always prompts; the --passphrase option of the parent is not used by this subcommand.
        val current = askPassphrase("Enter current passphrase or press enter for none: ")
        val entropyString = conf.getString(key)
        val entropy = loadRootEntropy(entropyString, current)

        val new = askPassphrase("Enter the new passphrase or press enter for none: ")
        // Confirmation is skipped when the new passphrase is empty (null), and unlike generate
        // there is no blank check here.
        if (new != null) {
            val again = askPassphrase("Enter the new passphrase again: ")
            UserError.verify(new == again, "The two passphrases didn't match.")
        }

        // Reparsed as a ConfigDocument so that withValueText replaces just this value while the
        // rest of the file, comments included, is rendered back unchanged.
        val syntax = ConfigDocumentFactory.parseFile(path.toFile())
        val words = entropy.toWords(new, purpose = "conveyor")
        val newSyntax = syntax.withValueText(key, "\"$words\"")

        // The file is overwritten in place with no backup, so a failure before this line leaves it
        // untouched.
        path.writeText(newSyntax.render())
        PrintUtils.printInfo("Passphrase changed.")
    }

    /**
     * Only PasswordRequiredException is turned into a UserError so that it reaches the user as a
     * plain message; every other throwable is rethrown unchanged.
     */
    private fun loadRootEntropy(entropy: String, current: String?): RootEntropy {
        return try {
            RootEntropy.parse(entropy, current, purpose = "conveyor")
        } catch (e: Throwable) {
            when (e) {
                is UserError -> throw e
                is CryptographicFiles.PasswordRequiredException -> throw UserError(e)
                else -> throw e
            }
        }
    }

    @Command(
        name = "export",
        description = ["Export all the derived private keys to formats importable by other tools."]
    )
    /**
     * The output path defaults to ".", the current working directory.
     */
    fun export(
        @Option(
            names = ["-o", "--output-path"],
            description = ["The directory in which to place the files."],
            defaultValue = "."
        ) outputPath: Path
    ) {
        // The config's signing key has to be decryptable before any of the derivations below, so
        // the passphrase is settled first.
        parent.maybeAskForPassphrase(parent.config)
        // The exporters run in a fixed order inside one Shell that is closed afterwards; an
        // exception in one of them stops the ones after it.
        Shell(outputPath).use { shell ->
            exportApplePKCS12Key(shell)
            exportPemKey(shell, CodeSigningKey.Type.WINDOWS)
            exportSparkleKey(shell)
            exportGPGKey(shell)
        }
    }

    private fun exportApplePKCS12Key(shell: Shell) {
        // The key pair is derived before the mac section is checked, so derivation runs even when
        // the export is then skipped.
        val macKey = parent.config.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.APPLE)
        val macInfo = parent.config.mac
        if (macInfo == null) {
            println(Notice.Warning("Not exporting Mac keys because your app.mac config section is deleted."))
            return
        }
        val appleKeyPath = with(shell) { dir() / "apple.p12" }
        if (appleKeyPath.exists()) {
            PrintUtils.printInfo("Skipping $appleKeyPath because it already exists.")
            return
        }
        Logger.info { "Exporting Apple key to $appleKeyPath" }
        val certificates: Array<X509Certificate>
        // A self-signed certificate value ("self signed by ...") names no file, so the key store
        // entry then carries the self-signed certificate that builds use.
        if (!macInfo.isSelfSigned) {
            certificates = arrayOf(
                CryptographicFiles.loadCertificatesFrom(macInfo.certificateAsPath, null).single() as X509Certificate
            )
        } else {
            // Self-signed setups have no certificate file to bundle, and a key entry needs a certificate.
            certificates = arrayOf(CryptographicFiles.generateSelfSignedCertificate(macInfo.selfSignedSubject!!, macKey, parent.config.signingKey.creationDate))
        }

        val entries = arrayOf<KeyStore.Entry>(
            KeyStore.PrivateKeyEntry(
                macKey.private,
                certificates
            )
        )

        // The store is always protected with the fixed password "conveyor".
        CryptographicFiles.saveToPKCS12(
            path = appleKeyPath,
            password = "conveyor",
            editable = true,
            entries = entries
        )
    }

    private fun exportGPGKey(shell: Shell) {
        val path = "gpg.key"
        if (!shell.exists(path)) {
            val pgpKey = parent.config.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.PGP)
            val signingKey = PGPSigningKey(pgpKey, parent.config.signingKey.creationDate)
            // Requires a linux config section; the non-null assertion throws if it is absent.
            val linux = parent.config.linux!!
            // The section's contact email becomes the identity of the PGP signer whose private key
            // bytes are written.
            shell.write(path, signingKey.signer(linux.contactEmail).privateKeyBytes)
        } else {
            PrintUtils.printInfo("Skipping $path because it already exists.")
        }
    }

    private fun exportSparkleKey(shell: Shell) {
        val path = "sparkle.key"
        if (!shell.exists(path)) {
            val macKey = parent.config.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE)
            val sparklePrivateKey = macKey.private as EdECPrivateKey

            // The 32-byte Ed25519 seed is expanded by SHA-512 into 64 bytes; the check enforces
            // that length.
            val privateKeyBytes = sparklePrivateKey.bytes.get().sha512()
            check(privateKeyBytes.size == 64)

            val sparklePublicKey = macKey.public as EdECPublicKey
            // The public key is encoded as its raw 32-byte curve point, not as an X.509 structure.
            val publicKeyBytes = CurvePoints.encodeRaw(sparklePublicKey)
            check(publicKeyBytes.size == 32)

            // SHA-512 expansion of the private seed followed by the raw public key, base64 encoded.
            shell.write(path, shell.base64(privateKeyBytes + publicKeyBytes))
        } else {
            PrintUtils.printInfo("Skipping $path because it already exists.")
        }
    }

    private fun exportPemKey(shell: Shell, type: CodeSigningKey.Type) {
        // The file name comes from the enum constant, so WINDOWS becomes windows.key.
        val fileName = "${type.name.lowercase()}.key"
        val path = shell.path(fileName)
        if (path.notExists()) {
            val key = parent.config.signingKey.deriveKeyPairFromRoot(type)
            Logger.info { "Exporting $fileName" }
            // Writes the private key's default encoding, wrapped in PEM "PRIVATE KEY" delimiters.
            shell.write(fileName, DelimitedBase64("PRIVATE KEY", key.private.encoded).toASCII())
        } else {
            PrintUtils.printInfo("Skipping $fileName because it already exists.")
        }
    }

}
