package uts.sdk.modules.DCloudUniRichText

import io.dcloud.uts.UTSArray

internal val voidTags = setOf("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr")

// their content is text up to their own end tag
private val rawTextTags = setOf("script", "style")

// groups: 1 comment, 2 end tag name, 3 start tag name, 4 its attributes, 5 "/" of a self-closed tag
private val token = Regex("""<!--([\s\S]*?)-->|</([a-zA-Z][^\s/>]*)[^>]*>|<([a-zA-Z][^\s/>]*)((?:\s+[^\s"'>/=]+(?:\s*=\s*(?:"[^"]*"|'[^']*'|[^\s"'=<>`]+))?)*)\s*(/?)>""")
private val attribute = Regex("""([^\s"'>/=]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'=<>`]+)))?""")

/**
 * Reads html from start to end and reports each start tag, end tag, text and comment to the handler.
 */
fun parseHTML(html: String, handler: HTMLParserHandler) {
    var index = 0
    while (index < html.length) {
        val match = token.find(html, index)
        val textEnd = match?.range?.first ?: html.length
        if (textEnd > index) {
            handler.chars?.invoke(html.substring(index, textEnd))
        }
        if (match == null) {
            return
        }
        index = match.range.last + 1
        val (commentText, endName, startName, attrText, slash) = match.destructured
        if (match.groups[1] != null) {
            handler.comment?.invoke(commentText)
        } else if (endName.isNotEmpty()) {
            handler.end?.invoke(endName.lowercase())
        } else {
            val name = startName.lowercase()
            val attrs = UTSArray<HTMLParserAttr>()
            for (attr in attribute.findAll(attrText)) {
                attrs.add(HTMLParserAttr(attr.groupValues[1], attr.groups[2]?.value ?: attr.groups[3]?.value ?: attr.groupValues[4]))
            }
            val unary = slash.isNotEmpty() || voidTags.contains(name)
            handler.start?.invoke(name, attrs, unary)
            if (!unary && rawTextTags.contains(name)) {
                val close = html.indexOf("</$name", index, true).let { if (it < 0) html.length else it }
                if (close > index) {
                    handler.chars?.invoke(html.substring(index, close))
                }
                index = close
            }
        }
    }
}

/**
 * Rebuilds html with the trusted tags alone: any other element is dropped together with its content, comments too.
 */
fun htmlParser(html: String): String {
    var result = ""
    // the untrusted element being dropped, and how deep it is nested in itself
    var dropping: String? = null
    var depth = 0
    val handler = HTMLParserHandler()
    handler.start = { name, attrs, unary ->
        if (dropping != null) {
            if (name == dropping && !unary) depth++
        } else if (!UniRichTextElement.trustedTags.has(name)) {
            if (!unary) {
                dropping = name
                depth = 1
            }
        } else {
            result += "<$name"
            for (attr in attrs) {
                result += " ${attr.name}=\"${attr.value.replace("\"", "&quot;")}\""
            }
            result += if (unary) "/>" else ">"
        }
    }
    handler.end = { name ->
        if (dropping == null) {
            if (UniRichTextElement.trustedTags.has(name)) result += "</$name>"
        } else if (name == dropping && --depth == 0) {
            dropping = null
        }
    }
    handler.chars = { text ->
        if (dropping == null) result += text
    }
    parseHTML(html, handler)
    return result
}
