// Stand-in for the host's page (io.dcloud.uniapp.dom.node): it creates the elements that a page holds.
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativeRichTextElement
import io.dcloud.uniapp.runtime.UniViewElementImpl
import io.dcloud.uniapp.runtime.UniWebViewElement

open class PageNode {
    open fun createElement(tagName: String): UniElement {
        val data = object : INodeData {}
        return when (tagName) {
            "web-view" -> UniWebViewElement(data, this)
            "rich-text-native" -> UniNativeRichTextElement(data, this)
            else -> UniViewElementImpl(data, this)
        }
    }
}
