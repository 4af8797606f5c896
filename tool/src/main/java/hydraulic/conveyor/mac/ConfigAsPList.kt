/*
 * Serialises a Typesafe Config object tree into Apple property-list XML text. asApplePList writes
 * the XML header and plist wrapper. renderValue and renderObject then recurse through the tree,
 * and each level is indented by a further indentation spaces. Dictionary keys come out in sorted
 * order, and null entries are dropped.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.conveyor.app.xmlEscapeForAttribute

/**
 * Produces something equivalent to a plist file in XML form.
 */
fun ConfigObject.asApplePList(indentation: Int) = buildString {
    appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
    appendLine("""<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "https://www.apple.com/DTDs/PropertyList-1.0.dtd">""")
    appendLine("""<plist version="1.0">""")
    // The root value starts one level in. With indentation 2, a root dict is written at 2 spaces
    // and its keys at 4.
    renderValue(this@asApplePList, indentation, indentation)
    appendLine("""</plist>""")
}

private fun StringBuilder.indent(by: Int) = apply {
    append(" ".repeat(by))
}

private fun StringBuilder.renderValue(value: ConfigValue, currentIndent: Int, indentation: Int) {
    indent(currentIndent)
    // NULL falls to the else branch and errors. renderObject skips null entries before they get
    // here, but a null list element or a null root still fails.
    when (value.valueType()) {
        ConfigValueType.STRING -> {
            val s = value.unwrapped() as String
            // Text after the data: prefix is written into the data element unescaped, so it must
            // already be valid element content.
            if (s.startsWith("data:")) {
                appendLine("<data>" + s.removePrefix("data:") + "</data>")
            } else {
                appendLine("<string>${s.xmlEscapeForAttribute()}</string>")
            }
        }
        ConfigValueType.BOOLEAN -> appendLine(if (value.unwrapped() as Boolean) "<true/>" else "<false/>")
        ConfigValueType.NUMBER -> {
            val n = value.unwrapped()
            // Int and Long become integer elements. Any other number, such as the Double 1.5,
            // becomes <real>1.5</real>.
            if (n !is Int && n !is Long)
                appendLine("<real>$n</real>")
            else
                appendLine("<integer>$n</integer>")
        }
        ConfigValueType.LIST -> {
            appendLine("<array>")
            val childIndent = currentIndent + indentation
            for (element in value as List<ConfigValue>)
                renderValue(element, childIndent, indentation)
            // The closing tag needs its own indent because the last child rendered ends with a
            // newline.
            indent(currentIndent)
            appendLine("</array>")
        }
        ConfigValueType.OBJECT -> {
            appendLine("<dict>")
            renderObject(value as ConfigObject, currentIndent + indentation, indentation)
            indent(currentIndent)
            appendLine("</dict>")
        }
        else -> error("Cannot map config type ${value.valueType()}")
    }
}

private fun StringBuilder.renderObject(config: ConfigObject, currentIndent: Int, indentation: Int) {
    // Sorting by key keeps the output order independent of the config's map order.
    for ((key, value) in config.entries.sortedBy { it.key }) {
        if (value.valueType() == ConfigValueType.NULL)
            continue
        indent(currentIndent)
        appendLine("<key>${key.xmlEscapeForAttribute()}</key>")
        // renderValue indents itself at the same level, so each value lines up with its key
        // instead of nesting under it.
        renderValue(value, currentIndent, indentation)
    }
}
