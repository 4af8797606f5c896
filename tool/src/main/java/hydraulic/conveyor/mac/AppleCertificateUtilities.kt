/*
 * Finds the Apple issuing chain for a developer signing certificate using the JDK's PKIX path
 * builder. The Apple root and intermediate certificates are loaded once from class-path resources
 * when the object initialises, and every getPath call shares them. getPath uses the roots as trust
 * anchors and searches the intermediates plus the developer certificate for a path. It accepts
 * only a path of exactly two certificates. Any failure while building or checking is logged and
 * reported as an UnrecognizedDeveloperCertificateException.
 */
package hydraulic.conveyor.mac

import hydraulic.cryptography.CryptographicFiles
import hydraulic.kotlin.utils.text.braceExpandToSequence
import hydraulic.utils.error.UserError
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.PKIXCertPathChecker
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.tinylog.kotlin.Logger

object AppleCertificateUtilities {
    /**
     * Root certificates that getPath wraps as trust anchors on every call.
     */
    private val roots = braceExpandToSequence("Apple{RootCA-G{2,3},{Inc,Computer}RootCertificate}.cer").map(::loadCert).toList()

    // Intermediate Apple CA certificates bundled as resources.
    private val intermediates = listOf("AppleWWDRCAG{1,2,3,4,5,6}.cer", "DeveloperIDG{1,2}CA.cer")
        .flatMap { braceExpandToSequence(it) }
        .map { loadCert(it) }

    private val pathBuilder = CertPathBuilder.getInstance("PKIX")

    private fun loadCert(name: String): X509Certificate {
        // The name has no leading slash, so it resolves relative to this class's package. A
        // missing resource fails here through the non-null assertion, and single() fails unless
        // the file holds exactly one certificate.
        return this::class.java.getResourceAsStream(name)!!.use {
            CryptographicFiles.loadCertificatesFrom(it, null).single() as X509Certificate
        }

    }

    /**
     * Builds the certificate chain for the given developer certificate and returns the
     * intermediate certificate together with the trusted Apple root.
     */
    fun getPath(developerCertificate: X509Certificate): Pair<X509Certificate, X509Certificate> {
        val target = X509CertSelector()
        target.certificate = developerCertificate

        val trust = roots.map { TrustAnchor(it, null) }.toSet()
        val pkixBuilderParameters = PKIXBuilderParameters(trust, target)
        // The developer certificate goes into the store as well, because the builder looks up the
        // target certificate from its stores and not only the issuers.
        val extraIntermediates = setOf(developerCertificate) + intermediates
        pkixBuilderParameters.addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(extraIntermediates)))
        // Revocation status is not checked, so building the path needs no CRL or OCSP data.
        pkixBuilderParameters.isRevocationEnabled = false
        pkixBuilderParameters.addCertPathChecker(object : PKIXCertPathChecker(){
            override fun init(forward: Boolean) {}
            override fun isForwardCheckingSupported() = true
            // Removing the Apple-prefixed OIDs marks them handled. Any critical extension still
            // left in the collection makes PKIX reject the certificate.
            override fun check(cert: java.security.cert.Certificate, unresolvedCritExts: MutableCollection<String>) {
                // Apple's own critical extensions are treated as handled.
                unresolvedCritExts.removeIf { it.startsWith(appleCertExtensionsOIDRoot) }
            }
            override fun getSupportedExtensions(): Set<String> {
                return (1..256)
                    .map { appleCertExtensionsOIDRoot + it }
                    .plus(appleCertExtensionsOIDRoot + ".25.1")
                    .toSet()
            }
            private val appleCertExtensionsOIDRoot = "1.2.840.113635.100.6.1."
        })

        try {
            val pathBuilderResult = pathBuilder.build(pkixBuilderParameters) as PKIXCertPathBuilderResult
            val chain = pathBuilderResult.certPath.certificates
            // The built path excludes the trust anchor, so a size of two means the developer
            // certificate followed by one intermediate. Any other length throws here and ends up
            // in the catch below.
            check(chain.size == 2)
            val developerCert = chain[0] as X509Certificate
            val intermediate = chain[1] as X509Certificate
            check(developerCert == developerCertificate)

            // The root comes from the trust anchor the builder chose, not from the path itself.
            return Pair(intermediate, pathBuilderResult.trustAnchor.trustedCert)
        } catch (e: Exception) {
            Logger.error("Couldn't validate developer cert ${developerCertificate.subjectX500Principal} with critical extensions ${developerCertificate.criticalExtensionOIDs}", e)
            throw UnrecognizedDeveloperCertificateException()
        }
    }

    class UnrecognizedDeveloperCertificateException :
        UserError("Your Apple signing certificate wasn't recognized as chaining to a valid Apple root authority.")
}
