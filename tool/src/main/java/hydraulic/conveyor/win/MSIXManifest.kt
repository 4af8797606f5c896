package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscapeForAttribute
import hydraulic.cryptography.HashShortcuts
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import java.math.BigInteger
import java.nio.file.Path
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle

private const val x500EscapeChars = ",+=\"/<>#;"

/** Describes an MSIX package and renders its Appx manifest XML. **/
interface MSIXManifest {
    /** The CPU architecture this app is intended for. If null, it supports multiple architectures and should be listed as "neutral" in the Appx manifest. */
    val cpu: CPUArchitecture?
    val identityName: String
    val versionQuad: String
    val displayName: String
    val description: String?
    val vendor: String?
    val minVersion: String
    val maxVersionTested: String
    val languages: Set<String>
    val capabilities: Set<String>
    val extensionsXML: String?
    val backgroundColor: String
    val codePage: String

    fun toXML(publisherX500Name: X500Principal, startMenuEntryPointPaths: Set<String>, nonStartMenuEntryPointPaths: Set<String>): String {
        // Languages are sorted so the manifest text is the same whatever order the set iterates
        // in.
        val resourcesXML =
            languages.sorted().map { language -> """    <Resource Language="$language" />""" }
                .joinToLines().trimEnd()

        val capabilitiesXML =
            capabilities.sorted().map { capability ->
                // A "namespace:" prefix is moved in front of the element name
                val prefix = if(capability.indexOf(':') != -1) capability.substringBefore(':')+":" else ""
                val capabilitiesName = capability.substringAfter(':')
                """    <${prefix}Capability Name="$capabilitiesName" />"""
            }
                .joinToLines().trimEnd()

        val namespaces = mapOf(
            "com" to "http://schemas.microsoft.com/appx/manifest/com/windows10",
            "com2" to "http://schemas.microsoft.com/appx/manifest/com/windows10/2",
            "desktop" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10",
            "desktop2" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/2",
            "desktop3" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/3",
            "desktop4" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/4",
            "desktop5" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/5",
            "desktop6" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/6",
            "desktop7" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/7",
            "desktop8" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/8",
            "desktop9" to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/9",
            "f2" to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/2",
            "rescap" to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities",
            "rescap2" to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/2",
            "rescap3" to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/3",
            "rescap4" to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/4",
            "rescap6" to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/6",
            "uap" to "http://schemas.microsoft.com/appx/manifest/uap/windows10",
            "uap2" to "http://schemas.microsoft.com/appx/manifest/uap/windows10/2",
            "uap3" to "http://schemas.microsoft.com/appx/manifest/uap/windows10/3",
            "uap4" to "http://schemas.microsoft.com/appx/manifest/uap/windows10/4",
            "uap5" to "http://schemas.microsoft.com/appx/manifest/uap/windows10/5",
            "uap6" to "http://schemas.microsoft.com/appx/manifest/uap/windows10/6",
            "uap7" to "http://schemas.microsoft.com/appx/manifest/uap/windows10/7",
            "uap8" to "http://schemas.microsoft.com/appx/manifest/uap/windows10/8",
            "virtualization" to "http://schemas.microsoft.com/appx/manifest/virtualization/windows10"
        ).map { (namespace, uri) -> """xmlns:$namespace="$uri"""" }.joinToString(" ")

        val descriptionXML =
            if (description != null)
            "<Description>${description?.xmlEscapeForAttribute()}</Description>"
        else
            ""

        val publisher = (vendor ?: "Self published").xmlEscapeForAttribute()

        val arch = cpu?.let { getMicrosoftName(it) } ?: "neutral"

        // The ActiveCodePage element is written only for exactly "UTF-8"; any other value leaves
        // uap7:Properties empty.
        val activeCodePageXML =
            if(codePage == "UTF-8")
                "<uap8:ActiveCodePage>$codePage</uap8:ActiveCodePage>"
            else
                ""

        // trimIndent removes the common indentation first, so every extension line sits exactly
        // four spaces in.
        val extensionsWithoutIndent = (extensionsXML ?: "").trimIndent()

        // Each line indented by four spaces, without trailing whitespace
        val extensionsXML =
            extensionsWithoutIndent.splitToLineSequence()
                .map { line -> "    $line" }
                .joinToLines().trimEnd()
        // Start-menu paths are numbered first, so the first sorted start-menu path receives the
        // bare applicationId as its Id.
        var entryPointIndex = 1
        val applicationsXML =
            StringBuilder().apply {
                // When inStartMenu is true, the entry is listed in the start menu and carries the
                // supplied extensions; otherwise it is hidden from the app list and exposed only
                // through an execution alias named after the lowercased file name.
                fun toXmlApp(executablePath: String, extensionsXml: String, inStartMenu: Boolean): String {
                    val executableFilename = executablePath.substringAfterLast('/').substringAfterLast('\\')

                    // Example: "bin\\Tool.EXE" gives the alias "tool.exe".
                    val alias = executableFilename.lowercase()

                    //#1: identifier=applicationId
                    //further identifiers: applicationId + ".App" + index
                    val appId = if(entryPointIndex > 1) applicationId(identityName) + ".App" + entryPointIndex else applicationId(identityName)
                    // Each call uses up one index, so Ids stay unique across both loops.
                    entryPointIndex++

                    if(inStartMenu) {
                        return """
                |    <Application Id="$appId" EntryPoint="Windows.FullTrustApplication" Executable="$executablePath">
                |      <uap:VisualElements AppListEntry="default" DisplayName="${displayName.xmlEscapeForAttribute()}" Description="${(description ?: "Application").xmlEscapeForAttribute()}" BackgroundColor="$backgroundColor" Square150x150Logo="logo150.png" Square44x44Logo="logo44.png"/>
                |      <uap7:Properties>$activeCodePageXML</uap7:Properties>
                |      <Extensions>
                |$extensionsXml
                |      </Extensions>
                |    </Application>            
                """.trimMargin()
                    }

                    return """
                |    <Application Id="$appId" EntryPoint="Windows.FullTrustApplication" Executable="$executablePath">
                |      <uap:VisualElements AppListEntry="none" DisplayName="${displayName.xmlEscapeForAttribute()} (${Path.of(executablePath).fileName})" Description="${(description ?: "Application").xmlEscapeForAttribute()}" BackgroundColor="$backgroundColor" Square150x150Logo="logo150.png" Square44x44Logo="logo44.png"/>
                |      <uap7:Properties>$activeCodePageXML</uap7:Properties>
                |      <Extensions>
                |        <uap3:Extension Category="windows.appExecutionAlias" Executable="$executablePath" EntryPoint="Windows.FullTrustApplication">
                |          <uap3:AppExecutionAlias><uap8:ExecutionAlias Alias="$alias"/></uap3:AppExecutionAlias>
                |        </uap3:Extension>
                |      </Extensions>
                |    </Application>
                """.trimMargin()
                }

                startMenuEntryPointPaths.sorted().forEach { appPath ->
                    append(toXmlApp(appPath, extensionsXML, true))
                    append('\n')
                }
                nonStartMenuEntryPointPaths.sorted().forEach { appPath ->
                    append(toXmlApp(appPath, "", false))
                    append('\n')
                }
            }

        val xml = """
            <?xml version="1.0" encoding="utf-8"?>
            <Package IgnorableNamespaces="rescap6 uap7 uap8" xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10" $namespaces>
              <Identity Name="$identityName" Version="$versionQuad" 
                        Publisher="${formatX500Name(publisherX500Name).xmlEscapeForAttribute()}" ProcessorArchitecture="${arch}" />
              <Properties>
                <DisplayName>${displayName.xmlEscapeForAttribute()}</DisplayName>
                <PublisherDisplayName>$publisher</PublisherDisplayName>
                $descriptionXML
                <Logo>logo150.png</Logo>
              </Properties>
              <Resources>
            ${resourcesXML.replace("\n", "\n            ")}
              </Resources>
              <Applications>
            ${applicationsXML.toString().replace("\n", "\n            ")}
              </Applications>
              <Capabilities>
            ${capabilitiesXML.replace("\n", "\n            ")}
              </Capabilities>
              <Dependencies>
                <TargetDeviceFamily Name="Windows.Desktop" MinVersion="$minVersion" MaxVersionTested="$maxVersionTested" />
              </Dependencies>
            </Package>
        """.trimIndent()

        // Use CRLF line endings
        return xml.splitToLineSequence().joinToString("\r\n")
    }

    companion object {
        /** The Id of the package's first application: the [identityName] without the dashes that an Application Id can't hold. */
        fun applicationId(identityName: String): String = identityName.replace("-", "")

        /**
         * Compute the PackageFamilyName. The PackageFamilyName is the concatenation of the [identityName] field from
         * the Appx manifest, an underscore ("_"), and the Package Publisher ID. The Package Publisher ID is the first
         * 8 bytes of the SHA-256 hash of the UTF-16LE encoded [x500] string, written in base 32, lowercased and reversed.
         */
        fun computeFamilyName(x500: String, identityName: String): String {
            // Only the first 8 bytes (64 bits) of the SHA-256 digest of the UTF-16LE form of the
            // name are used; a different charset gives a different family name.
            val sha256Hash = HashShortcuts.sha256(x500.toByteArray(charset = Charsets.UTF_16LE)).sliceArray(0..7)
            // 64 bits shifted left by one give exactly 13 groups of 5 bits
            var bits = BigInteger(1, sha256Hash).shiftLeft(1)
            val base32Mask = BigInteger.valueOf(31L)
            // This 32-symbol alphabet omits I, L, O and U, so it is not the RFC 4648 base 32
            // alphabet.
            val base32Chars = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
            val packagePublisherId = StringBuilder().apply {
                // Thirteen iterations take 5 bits each from the low end, so the digits come out
                // least significant first; the later reversed() restores the most significant
                // digit to the front.
                for (i in 1 until 14) {
                    // The mask keeps the value in 0..31, so byteValueExact never throws and the
                    // index always fits base32Chars.
                    val index = (bits and base32Mask).byteValueExact()
                    bits = bits.shiftRight(5)
                    append(base32Chars[index.toInt() and 0xff])
                }
            }.toString()
            // After 13 shifts of 5 bits, all 65 bits have been consumed; a non-zero remainder
            // would mean the slice was longer than 8 bytes.
            check(bits == BigInteger.ZERO)
            // Example: an identityName of "App" gives "App_" followed by 13 lowercase base 32
            // characters.
            return "${identityName}_${packagePublisherId.lowercase().reversed()}"
        }

        /**
         * Formats an X500 name as comma separated RDNs in reverse order, quoting values that contain
         * special characters and rendering the state/province attribute as "S".
         */
        fun formatX500Name(publisherX500Name: X500Principal): String = X500Name.getInstance(object : BCStyle() {
            init {
                // Use S instead of ST for the state/province
                defaultSymbols.put(BCStyle.ST, "S")
            }

            override fun toString(name: X500Name): String {
                val buffer = ArrayList<String>()
                // RDNs are read in encoded order and written reversed, so the last encoded
                // attribute comes first in the output.
                for (rdn in name.rdNs.reversed()) {
                    // Only the first attribute of each RDN is written, so any further attributes
                    // of a multi-valued RDN are dropped; the cast fails if the value is not an
                    // ASN.1 string type.
                    val rdnValue = (rdn.first.value as ASN1String).string
                    val containsSpecialChar = rdnValue.any { it in x500EscapeChars }
                    // Values containing any of x500EscapeChars are wrapped in double quotes as
                    // they stand; quotes inside the value are not escaped.
                    val escapedValue = if (containsSpecialChar) "\"$rdnValue\"" else rdnValue
                    when(val symbol = defaultSymbols[rdn.first.type] as? String) {
                        // BusinessCategory is written by its OID rather than by name
                        "BusinessCategory" -> buffer.add("OID." + rdn.first.type + "=" + escapedValue)
                        // Attribute types with no symbol in BCStyle are written as "OID.<dotted
                        // oid>=value".
                        null -> buffer.add("OID." + rdn.first.type + "=" + escapedValue)
                        else -> buffer.add(symbol + "=" + escapedValue)
                    }
                }
                return buffer.joinToString(", ")
            }
        }, ASN1InputStream(publisherX500Name.encoded).readObject()).toString()
    }
}
