// Stand-in for the host's elements and events (io.dcloud.uniapp.runtime): they draw nothing and keep what they are handed.
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.UTSArray

open class UniEvent(val type: String)

open class UniCustomEvent<T>(type: String, val detail: T) : UniEvent(type)

interface UniCustomElement {
    val _observedAttributes: UTSArray<String>?
    fun __initCustomElement()
    fun connectedCallback()
    fun attributeChangedCallback(name: String, _oldValue: String, _newValue: String)
}

/** Inline style: a change of a custom element's style reaches its attributeChangedCallback as "style". */
class CSSStyleDeclaration(private val owner: UniElement) {
    private val properties = HashMap<String, String>()
    fun setProperty(name: String, value: String) = owner.attributeChanged("style", properties.put(name, value) ?: "", value)
    fun getPropertyValue(name: String): String = properties[name] ?: ""
}

open class UniElement(val uniPage: PageNode) {
    private val attributes = HashMap<String, Any?>()
    private val children = UTSArray<UniElement>()
    private val listeners = HashMap<String, MutableList<(UniEvent) -> Unit>>()
    val style = CSSStyleDeclaration(this)

    fun getAttribute(name: String): String? = attributes[name]?.toString()
    fun getAnyAttribute(name: String): Any? = attributes[name]
    fun setAnyAttribute(name: String, value: Any?) =
        attributeChanged(name, attributes.put(name, value)?.toString() ?: "", value?.toString() ?: "")

    internal fun attributeChanged(name: String, oldValue: String, newValue: String) {
        if (this is UniCustomElement && _observedAttributes?.includes(name) == true) attributeChangedCallback(name, oldValue, newValue)
    }

    fun appendChild(child: UniElement): UniElement? = insertBefore(child, null)
    open fun insertBefore(child: UniElement, anchor: UniElement?): UniElement? {
        children.add(if (anchor == null) children.size else children.indexOf(anchor), child)
        return child
    }
    fun removeChild(child: UniElement): UniElement? = child.takeIf { children.remove(it) }
    fun getChildren(): UTSArray<UniElement> = children

    @Suppress("UNCHECKED_CAST")
    fun <T : UniEvent> addEventListener(type: String, callback: (T) -> Unit) {
        listeners.getOrPut(type) { ArrayList() }.add { callback(it as T) }
    }
    fun dispatchEvent(event: UniEvent) {
        listeners[event.type]?.toList()?.forEach { it(event) }
    }
}

open class UniViewElementImpl(data: INodeData, pageNode: PageNode) : UniElement(pageNode)

class UniWebViewElementLoadDataOptions(val data: String)

/** Keeps each document it loads, firing "load" after it, and each script that it runs. */
open class UniWebViewElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode) {
    val documents = UTSArray<String>()
    val scripts = UTSArray<String>()
    /**
     * Keeps the document text and fires "load" at once. A real web view renders the page and
     * reports load only when it has finished loading.
     */
    fun loadData(options: UniWebViewElementLoadDataOptions) {
        documents.add(options.data)
        dispatchEvent(UniWebViewLoadEvent("load"))
    }
    /**
     * Only records the script. A real web view runs it in the loaded page.
     */
    fun evalJS(script: String) {
        scripts.add(script)
    }
}

/** Keeps the attributes that it is handed (nodes, selectable). */
open class UniNativeRichTextElement(data: INodeData, pageNode: PageNode) : UniViewElementImpl(data, pageNode)

class UniWebViewLoadEvent(type: String) : UniEvent(type)

class UniWebViewMessageEventDetail(val data: UTSArray<Any>)
class UniWebViewMessageEvent(type: String, detail: UniWebViewMessageEventDetail) :
    UniCustomEvent<UniWebViewMessageEventDetail>(type, detail)

class UniWebViewContentHeightChangeEventDetail(val height: Number)
class UniWebViewContentHeightChangeEvent(type: String, detail: UniWebViewContentHeightChangeEventDetail) :
    UniCustomEvent<UniWebViewContentHeightChangeEventDetail>(type, detail)

class UniNativeRichTextItemClickEventDetail(val src: String?, val href: String?)
class UniNativeRichTextItemClickEvent(type: String, detail: UniNativeRichTextItemClickEventDetail) :
    UniCustomEvent<UniNativeRichTextItemClickEventDetail>(type, detail)
