package hydraulic.conveyor.win

import java.net.URI

/** The XSD schemas the MSIX manifest is validated against, keyed by their target namespace. */
object XSDSchemas {
    /** Namespace to the text of its schema. */
    val namespaceToSchemaResource: Map<URI, String>
        get() = TODO("[windows]")
}
