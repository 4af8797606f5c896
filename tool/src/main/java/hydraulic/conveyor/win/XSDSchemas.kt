package hydraulic.conveyor.win

import java.net.URI

/**
 * The XSD schemas the MSIX manifest is validated against, keyed by their target namespace: the package structure and
 * the elements [MSIXManifest] writes. Elements of other namespaces (e.g. in configured extensions) aren't checked.
 */
object XSDSchemas {
    /**
     * Each schema's namespace is read from its own targetNamespace attribute, so a file missing
     * from the resources or lacking one fails on first use.
     */
    private val files = listOf("foundation", "uap", "uap3", "uap7", "uap8", "rescap")

    /** Namespace to the text of its schema. */
    val namespaceToSchemaResource: Map<URI, String> by lazy {
        files.associate { name ->
            val text = XSDSchemas::class.java.getResourceAsStream("xsd/$name.xsd")!!.use { it.readBytes().decodeToString() }
            val namespace = checkNotNull(Regex("""targetNamespace="([^"]+)"""").find(text)) { "$name.xsd has no target namespace" }
            URI(namespace.groupValues[1]) to text
        }
    }
}
