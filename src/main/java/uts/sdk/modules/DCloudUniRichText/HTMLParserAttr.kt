/*
 * Holds one attribute as a name and value pair, both copied from the constructor arguments.
 */
package uts.sdk.modules.DCloudUniRichText

open class HTMLParserAttr(name: String, value: String) {
    /**
     * eg. src
     */
    var name: String = ""

    /**
     * eg. hello.jpg
     */
    var value: String = ""

    init {
        this.name = name
        this.value = value
    }
}
