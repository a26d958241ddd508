// The host page's part: one page holding one rich-text element, driven by host actions read line by line from standard input.
package example

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativeRichTextItemClickEvent
import io.dcloud.uniapp.runtime.UniNativeRichTextItemClickEventDetail
import io.dcloud.uniapp.runtime.UniWebViewContentHeightChangeEvent
import io.dcloud.uniapp.runtime.UniWebViewContentHeightChangeEventDetail
import io.dcloud.uniapp.runtime.UniWebViewElement
import io.dcloud.uniapp.runtime.UniWebViewMessageEvent
import io.dcloud.uniapp.runtime.UniWebViewMessageEventDetail
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.json.JSONArray
import org.json.JSONObject
import uts.sdk.modules.DCloudUniRichText.UniRichTextElement
import uts.sdk.modules.DCloudUniRichText.UniRichTextItemClickEvent

/** Page data read as JSON, in the script types that the element takes. */
fun scriptValue(value: Any?): Any? = when (value) {
    is JSONArray -> UTSArray<Any?>().apply { value.forEach { add(scriptValue(it)) } }
    is JSONObject -> UTSJSONObject().apply { value.keys().forEach { set(it, scriptValue(value.get(it))) } }
    // org.json marks a JSON null with the JSONObject.NULL object. Turning it into null gives the
    // element a plain missing value instead of that marker object.
    JSONObject.NULL -> null
    else -> value
}

/**
 * Builds a web view message in the shape the element reads: one object in the data array. For
 * example, message("imgClick", "i.png") carries [{imgClick: i.png}].
 */
fun message(key: String, value: String) =
    UniWebViewMessageEvent("message", UniWebViewMessageEventDetail(_uA(UTSJSONObject().apply { set(key, value) })))

fun main() {
    // Keeps the last element the page made for each tag name. This is how the loop reaches the web
    // view and the native element that the rich-text element builds inside itself.
    val created = HashMap<String, UniElement>()
    val page = object : PageNode() {
        override fun createElement(tagName: String) = super.createElement(tagName).also { created[tagName] = it }
    }
    val element = UniRichTextElement(object : INodeData {}, page)
    // Both calls must come before the lookups below, because getValue throws
    // NoSuchElementException when no element of that tag exists yet.
    element.__initCustomElement()
    element.connectedCallback()
    element.addEventListener<UniRichTextItemClickEvent>("itemclick") { println("itemclick src=${it.detail.src} href=${it.detail.href}") }
    val web = created.getValue("web-view") as UniWebViewElement
    val native = created.getValue("rich-text-native")

    // Counts of the web view documents and scripts already printed, so that each pass prints only
    // the new ones.
    var documents = 0
    var scripts = 0
    // Holds the last printed native nodes, native selectable and web view height. The start values
    // match an untouched page (the stub gives "" for an unset style), so nothing is printed until
    // one of them changes.
    var shown = listOf<Any?>(null, null, "")
    for (line in generateSequence(::readLine)) {
        // For "style fontSize 20px", the command is "style" and the argument is "fontSize 20px". A
        // line without a space gives an empty argument.
        val command = line.substringBefore(" ")
        val argument = line.substringAfter(" ", "")
        when (command) {
            "mode" -> element.setAnyAttribute("mode", argument)
            "selectable" -> element.setAnyAttribute("selectable", argument == "true")
            "style" -> element.style.setProperty(argument.substringBefore(" "), argument.substringAfter(" ", ""))
            "nodes" -> element.setAnyAttribute("nodes", if (argument.startsWith("[")) scriptValue(JSONArray(argument)) else argument)
            "link" -> web.dispatchEvent(message("linkClick", argument))
            "image" -> web.dispatchEvent(message("imgClick", argument))
            "native-link" -> native.dispatchEvent(UniNativeRichTextItemClickEvent("itemclick", UniNativeRichTextItemClickEventDetail(null, argument)))
            "native-image" -> native.dispatchEvent(UniNativeRichTextItemClickEvent("itemclick", UniNativeRichTextItemClickEventDetail(argument, null)))
            "height" -> web.dispatchEvent(UniWebViewContentHeightChangeEvent("contentheightchange", UniWebViewContentHeightChangeEventDetail(argument.toDouble())))
            else -> println("unknown action: $line")
        }
        web.documents.drop(documents).forEach { println("web view loaded:\n${it.trimIndent()}") }
        web.scripts.drop(scripts).forEach { println("web view ran: $it") }
        documents = web.documents.size
        scripts = web.scripts.size
        val now = listOf(native.getAnyAttribute("nodes"), native.getAttribute("selectable"), web.style.getPropertyValue("height"))
        // Nodes are compared by identity, so setting them again prints them again even when the
        // content is the same. Selectable and height are compared by value.
        if (now[0] !== shown[0]) println("native element nodes: ${now[0]}")
        if (now[1] != shown[1]) println("native element selectable: ${now[1]}")
        if (now[2] != shown[2]) println("web view height: ${now[2]}")
        shown = now
    }
}
