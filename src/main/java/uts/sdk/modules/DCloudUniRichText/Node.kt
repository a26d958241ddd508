/*
 * Describes one tree node with a tag name, nullable attributes and children, plus nullable type,
 * text and node fields.
 */
package uts.sdk.modules.DCloudUniRichText

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class Node {
    /**
     * eg. a
     */
    var name: String = ""

    /**
     * eg. { href: ... }
     */
    var attrs: Map<String, Any>? = null

    /**
     * Stays null rather than an empty array until assigned.
     */
    var children: UTSArray<Node>? = null

    /**
     * eg. text
     */
    var type: String? = null

    var text: String? = null

    var node: String? = null
}
