/*
 * Validates an MSIX manifest string against the bundled XSD schemas and returns it unchanged when
 * it passes. A SchemaFactory gets a resolver that serves schema imports from
 * XSDSchemas.namespaceToSchemaResource. All the schemas are compiled into one validator, and the
 * manifest is then validated as an in-memory source. A SAXParseException becomes a UserError that
 * quotes the failing manifest line.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError

import java.io.StringReader
import java.net.URI

import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory

import org.tinylog.kotlin.Logger
import org.w3c.dom.ls.LSResourceResolver
import org.xml.sax.SAXParseException

fun validateMSIXManifest(manifest: String): String {
    Logger.debug { "Validating MSIX manifest:\n$manifest" }

    val validator = measureTime("Loading XSD schemas for manifest validation") {
        val factory = SchemaFactory.newDefaultInstance()
        // Imports between schemas are looked up by namespace in the same map. An unknown namespace
        // returns null, which leaves the factory to open the import itself.
        factory.resourceResolver = LSResourceResolver { type, namespaceURI, publicId, systemId, baseURI ->
            val resource = XSDSchemas.namespaceToSchemaResource[URI(namespaceURI)]
            if (resource != null)
                LSInputImpl(namespaceURI, resource)
            else
                null
        }
        // Raise the maxOccurs limit so the large manifest schemas can be loaded.
        factory.setProperty("http://www.oracle.com/xml/jaxp/properties/maxOccurLimit", 100_000)
        val sources = XSDSchemas.namespaceToSchemaResource.map { sourceOfString(it.key.toString(), it.value) }
        factory.newSchema(sources.toTypedArray())
            .newValidator()
    }

    try {
        measureTime("Validating manifest XML") {
            validator.validate(sourceOfString("manifest", manifest))
        }
        return manifest
    } catch (e: SAXParseException) {
        val line = e.lineNumber
        // If the parser reports no line (-1) or a line past the end of the text, getOrNull yields
        // null and the excerpt is empty.
        val lines = manifest.splitToLineList()
        // Line numbers reported by the parser are 1-based.
        val excerpt = lines.getOrNull(line - 1) ?: ""
        throw UserError("Windows AppX manifest failed validation: ${e.localizedMessage}:\nLine ${line}, column ${e.columnNumber}: $excerpt")
    }
}

/**
 * The name becomes the source's public id, which here is either the schema's namespace URI or
 * "manifest".
 */
private fun sourceOfString(name: String, string: String): StreamSource {
    val reader = StringReader(string)
    reader.mark(8)   // Mark the start so consumers can reset the reader.
    return object : StreamSource(reader) {
        override fun getPublicId(): String {
            return name
        }
    }
}
