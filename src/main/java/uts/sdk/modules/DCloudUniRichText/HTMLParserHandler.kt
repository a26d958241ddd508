/*
 * Groups four nullable callbacks for opening tags (with attributes and a unary flag), closing
 * tags, text and comments.
 */
package uts.sdk.modules.DCloudUniRichText

import io.dcloud.uts.UTSArray

open class HTMLParserHandler {
    var start: ((tagName: String, attrs: UTSArray<HTMLParserAttr>, unary: Boolean) -> Unit)? = null
    var end: ((tagName: String) -> Unit)? = null
    var chars: ((text: String) -> Unit)? = null
    var comment: ((text: String) -> Unit)? = null
}
