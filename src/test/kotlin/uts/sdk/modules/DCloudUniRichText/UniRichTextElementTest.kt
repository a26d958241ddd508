/*
 * Drives one rich-text element on a stub page and checks what each attribute, style change and
 * child event leads to. Results are read back from the stub web view's recorded documents and
 * scripts, from the element's children and from the collected itemclick details. JUnit 5 makes a
 * new instance for each test, so every test starts with a new element in web mode and an empty
 * clicks list.
 */
package uts.sdk.modules.DCloudUniRichText

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniNativeRichTextElement
import io.dcloud.uniapp.runtime.UniNativeRichTextItemClickEvent
import io.dcloud.uniapp.runtime.UniNativeRichTextItemClickEventDetail
import io.dcloud.uniapp.runtime.UniWebViewContentHeightChangeEvent
import io.dcloud.uniapp.runtime.UniWebViewContentHeightChangeEventDetail
import io.dcloud.uniapp.runtime.UniWebViewElement
import io.dcloud.uniapp.runtime.UniWebViewMessageEvent
import io.dcloud.uniapp.runtime.UniWebViewMessageEventDetail
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UniRichTextElementTest {
    private val page = PageNode()
    private val element = UniRichTextElement(object : INodeData {}, page).apply {
        __initCustomElement()
        connectedCallback()
    }
    private val clicks = ArrayList<UniRichTextItemClickEventDetail>()

    init {
        element.addEventListener<UniRichTextItemClickEvent>("itemclick") { clicks.add(it.detail) }
    }

    /**
     * The element holds one child at a time: the web view in web mode, and the native element
     * after mode native.
     */
    private fun child() = element.getChildren()[0]
    private fun web() = child() as UniWebViewElement
    /**
     * Gives the trimmed text between the body tags; the !! throws if a document has no body.
     */
    private fun body(document: String) = Regex("<body>\\s*(.*?)\\s*</body>", RegexOption.DOT_MATCHES_ALL).find(document)!!.groupValues[1]
    private fun obj(vararg entries: Pair<String, Any>) = UTSJSONObject().apply { entries.forEach { (key, value) -> set(key, value) } }

    @Test
    fun htmlStringLoadsTrustedMarkupOnce() {
        val html = "<p>Hello <b>world</b></p><script>alert(1)</script>"
        element.setAnyAttribute("nodes", html)
        // Setting the same string a second time must not load a second document, which single()
        // checks. The script element is dropped together with its content.
        element.setAnyAttribute("nodes", html)
        val document = web().documents.single()
        assertEquals("<p>Hello <b>world</b></p>", body(document))
        assertTrue(document.contains("font-family: -apple-system, HelveticaNeue;") && document.contains("line-height: 1.5;") && document.contains("font-size: 16px;"))
    }

    @Test
    fun nodeArrayBecomesTrustedMarkup() {
        val img = obj("name" to "img", "attrs" to obj("src" to "i.png"))
        // The expected markup escapes the quote in a"b as &quot; and leaves out the attribute
        // named "on x". The childless span gets an empty pair of tags, the text node stays plain
        // text, img and br are self-closed, and the iframe is dropped together with its text.
        val div = obj("name" to "div", "attrs" to obj("class" to "a\"b", "on x" to "y"), "children" to _uA(obj("name" to "span"), obj("type" to "text", "text" to "hi"), img))
        element.setAnyAttribute("nodes", _uA(div, obj("name" to "br"), obj("name" to "iframe", "children" to _uA(obj("text" to "bad")))))
        assertEquals("<div class=\"a&quot;b\"><span></span>hi<img src=\"i.png\"/></div><br/>", body(web().documents.single()))
    }

    @Test
    fun nativeModeTakesTheWebViewsPlace() {
        // This reference is taken before the switch so that the end of the test can show the same
        // web view coming back and reloading the current nodes.
        val web = web()
        element.setAnyAttribute("mode", "native")
        element.setAnyAttribute("nodes", "<p>x</p>")
        element.setAnyAttribute("selectable", true)
        val native = child() as UniNativeRichTextElement
        assertEquals(listOf(native), element.getChildren())
        assertEquals("<p>x</p>", native.getAnyAttribute("nodes"))
        assertEquals("true", native.getAttribute("selectable"))
        assertTrue(web.documents.isEmpty())

        element.setAnyAttribute("mode", "web")
        assertEquals(listOf(web), element.getChildren())
        assertEquals("<p>x</p>", body(web.documents.single()))
    }

    @Test
    fun selectableRunsInTheWebViewOnChangeAndAfterEachLoad() {
        element.setAnyAttribute("selectable", true)
        // When selectable is set before any nodes, it runs at once. Loading nodes runs it again,
        // because the stub fires load right after loadData.
        assertEquals(listOf("updateSelection(true)"), web().scripts)
        element.setAnyAttribute("nodes", "<p>x</p>")
        assertEquals(listOf("updateSelection(true)", "updateSelection(true)"), web().scripts)
    }

    @Test
    fun newStyleReloadsTheDocument() {
        element.style.setProperty("fontSize", "20px")
        assertTrue(web().documents.isEmpty())
        element.setAnyAttribute("nodes", "<p>x</p>")
        element.style.setProperty("lineHeight", "2")
        // Repeating the same value does not reload. One document comes from the nodes and one from
        // the first lineHeight, and the second document still carries the earlier fontSize.
        element.style.setProperty("lineHeight", "2")
        assertEquals(2, web().documents.size)
        assertTrue(web().documents[1].contains("line-height: 2;") && web().documents[1].contains("font-size: 20px;"))
    }

    @Test
    fun tapsBecomeItemClick() {
        val web = web()
        // A linkClick message becomes an href and an imgClick message becomes a src. The native
        // element's detail is passed on unchanged.
        web.dispatchEvent(UniWebViewMessageEvent("message", UniWebViewMessageEventDetail(_uA(obj("linkClick" to "https://example.org/a")))))
        web.dispatchEvent(UniWebViewMessageEvent("message", UniWebViewMessageEventDetail(_uA(obj("imgClick" to "i.png")))))
        element.setAnyAttribute("mode", "native")
        child().dispatchEvent(UniNativeRichTextItemClickEvent("itemclick", UniNativeRichTextItemClickEventDetail(null, "https://example.org/b")))
        assertEquals(listOf(null to "https://example.org/a", "i.png" to null, null to "https://example.org/b"), clicks.map { it.src to it.href })
    }

    @Test
    fun contentHeightSizesTheWebView() {
        val web = web()
        // Sending 120 and then 8 still leaves 120px, because the later, smaller height does not
        // shrink the web view.
        for (height in listOf(120, 8)) {
            web.dispatchEvent(UniWebViewContentHeightChangeEvent("contentheightchange", UniWebViewContentHeightChangeEventDetail(height)))
        }
        assertEquals("120px", web.style.getPropertyValue("height"))
    }

    @Test
    fun onlyOwnChildrenAreInserted() {
        // A view that the element did not create is not added, so the web view stays its only
        // child.
        element.appendChild(page.createElement("view"))
        assertEquals(1, element.getChildren().size)
    }

    @Test
    fun htmlParserKeepsTrustedTagsOnly() {
        assertEquals("<br/><img src=\"a.png\" alt=\"x &quot;y&quot;\"/><hr/>", htmlParser("<br><img src=a.png alt='x \"y\"'/><HR/>"))
        // The comment is dropped. The first "<" starts no tag, so it stays as text. The void,
        // untrusted input tag is dropped, but the text after it is kept.
        assertEquals("1 < 2", htmlParser("1 <!-- note --><<input> 2"))
        // The nested x-box raises the drop depth to 2, so "still" is dropped until the outer end
        // tag. Script content is read as raw text, so the quoted <p> is not treated as a tag.
        assertEquals("<p>out</p>", htmlParser("<x-box><x-box><p>in</p></x-box>still</x-box><style>p{}</style><script>'<p>'</script><p>out</p>"))
    }
}
