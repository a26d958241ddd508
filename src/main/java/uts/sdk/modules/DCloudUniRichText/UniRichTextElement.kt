/*
 * Renders rich text from the "nodes" attribute, either in a web view or in a native rich-text
 * element, picked by the "mode" attribute and defaulting to "web". Attribute changes go through
 * attributeChangedCallback into updateMode, updateNodes, updateSelectable or _updateStyle. In web
 * mode, node arrays are turned into HTML by generateHTML and strings pass through htmlParser. The
 * result is cached, wrapped in a full page with font styles and click-reporting script, and loaded
 * into the web view. Link and image clicks from either child come back as "itemclick" events, and
 * the web view's content height becomes its CSS height.
 */
package uts.sdk.modules.DCloudUniRichText

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniCustomElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativeRichTextElement
import io.dcloud.uniapp.runtime.UniNativeRichTextItemClickEvent
import io.dcloud.uniapp.runtime.UniViewElementImpl
import io.dcloud.uniapp.runtime.UniWebViewContentHeightChangeEvent
import io.dcloud.uniapp.runtime.UniWebViewElement
import io.dcloud.uniapp.runtime.UniWebViewElementLoadDataOptions
import io.dcloud.uniapp.runtime.UniWebViewLoadEvent
import io.dcloud.uniapp.runtime.UniWebViewMessageEvent
import io.dcloud.uts.Set
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.toString

open class UniRichTextElement(data:INodeData, pageNode: PageNode): UniViewElementImpl(data , pageNode), UniCustomElement {
    companion object {
		/**
		 * attributeChangedCallback handles exactly these four names, so a new observed attribute
		 * also needs a branch there.
		 */
		val observedAttributes: UTSArray<String>
			get() = _uA(
				"selectable",
				"nodes",
				"style",
				"mode"
			)

		/**
		 * generateHTML checks element names against this set; a node whose name is not listed is
		 * dropped together with its whole subtree.
		 */
		internal val trustedTags : Set<String> = Set(_uA("a","abbr","address","article","aside","b","bdi","bdo","big","blockquote","br","caption","center","cite","code","col","colgroup","dd","del","div","dl","dt","em","fieldset","font","footer","h1","h2","h3","h4","h5","h6","header","hr","i","img","ins","label","legend","li","mark","nav","ol","p","pre","q","rt","ruby","s","section","small","span","strong","sub","sup","table","tbody","td","tfoot","th","thead","tr","tt","u","ul"))
    }
    
	/**
	 * Last content height applied from a "contentheightchange" event, in px; starts at 0 so the
	 * first real report is applied.
	 */
	private var textHeight:Number = 0
	
	/**
	 * HTML after htmlParser, before it is wrapped in the page; parseHtmlString compares against it
	 * to skip reloads, and _updateStyle treats it being empty as nothing loaded yet.
	 */
	private var htmlString:String = ""
	
	/**
	 * Both lateinit children are assigned in __initCustomElement, and every other method reads
	 * them, so calling those methods earlier throws.
	 */
	private lateinit var richTextElement:UniWebViewElement
    private lateinit var nativeRichTextElement:UniNativeRichTextElement
	
	/**
	 * Only "web" and "native" are acted on; updateMode ignores any other value, so the field never
	 * holds one.
	 */
	private var mode:String = "web"

	override val _observedAttributes: UTSArray<String>?
		get() = observedAttributes
  
    /**
     * Builds both children up front so that a mode switch only swaps which one is attached,
     * without recreating either.
     */
    override fun __initCustomElement() {
		
		val richTextEle = this.uniPage.createElement("web-view")
		richTextEle.setAnyAttribute("bounces", false)
		richTextEle.setAnyAttribute("verticalScrollBarAccess", false)
		richTextEle.setAnyAttribute("webview-styles", object : UTSJSONObject() {
			var progress = false
		})
		richTextEle.setAnyAttribute("darkMode", false)
		this.richTextElement = richTextEle as UniWebViewElement
        
		this.nativeRichTextElement = this.uniPage.createElement("rich-text-native") as UniNativeRichTextElement
        // When the native item has both an href and a src, only the href is reported, as a link
        // click with a null src.
        this.nativeRichTextElement.addEventListener<UniNativeRichTextItemClickEvent>("itemclick", { event ->
            if(event.detail.href != null) {
                this.dispatchEvent(UniRichTextItemClickEvent("itemclick", null, event.detail.href))
            }else if(event.detail.src != null) {
                this.dispatchEvent(UniRichTextItemClickEvent("itemclick", event.detail.src, null))
            }
        })
		
		// Reads the first payload object posted by the page script; "linkClick" is checked before
		// "imgClick", and a payload with neither dispatches nothing.
		richTextEle.addEventListener<UniWebViewMessageEvent>("message", { event ->
            if(event.detail.data.length > 0) {
                val data = event.detail.data[0] as UTSJSONObject
                val linkClick = data["linkClick"] as String?
                if(linkClick != null) {
                    this.dispatchEvent(UniRichTextItemClickEvent("itemclick", null, linkClick))
                } else {
                    val imgClick = data["imgClick"] as String?
                    if(imgClick != null) {
                        this.dispatchEvent(UniRichTextItemClickEvent("itemclick", imgClick, null))
                    }
                }
            }
		})
		
		richTextEle.addEventListener<UniWebViewContentHeightChangeEvent>("contentheightchange", { event ->
            if(!numberEquals(event.detail.height, this.textHeight) && !numberEquals(event.detail.height, 8)) {
                this.textHeight = event.detail.height
                this.updateStyleHeight()
            }
		})
		
		// updateSelection exists only inside the loaded page, so the selectable state is reapplied
		// after each load.
		richTextEle.addEventListener<UniWebViewLoadEvent>("load", { event ->
			this.updateSelectable()
		})
        
    }
    
    /**
     * Attaches the child for the current mode; at this point mode can only be "web" or "native".
     */
    override fun connectedCallback() {
        if(this.mode == "web") {
            this.appendChild(this.richTextElement)
        } else if(this.mode == "native") {
            this.appendChild(this.nativeRichTextElement)
        }
    }
    
    /**
     * Any child other than the two owned elements is returned without being inserted, so outside
     * content cannot be added to this element.
     */
    override fun insertBefore(child: UniElement, anchor: UniElement?): UniElement? {
        if(child != this.richTextElement && child != this.nativeRichTextElement) {
            return child
        }
		return super.insertBefore(child, anchor)
    }

	override fun attributeChangedCallback(name:String, _oldValue:String, _newValue:String) {
		when (name) {
			"selectable" -> {
				this.updateSelectable()
			}
			"mode" -> {
				this.updateMode(_newValue)
			}
			"nodes" -> {
				this.updateNodes()
			}
			"style" -> {
				this._updateStyle()
			}
		}
	}

	/**
	 * Swaps children only when the old one is attached; before connection only the mode changes,
	 * and connectedCallback later attaches the matching child.
	 */
	private fun updateMode(mode: String) {
		if(this.mode == mode) {
			return
		}
		if(mode == "web") {
			this.mode = mode
			if(this.getChildren().includes(this.nativeRichTextElement)) {
				this.removeChild(this.nativeRichTextElement)
				this.appendChild(this.richTextElement)
			}
			// Content and selection are pushed again because the newly shown child may never have
			// received them.
			this.updateNodes()
			this.updateSelectable()
		} else if(mode == "native") {
			this.mode = mode
			if(this.getChildren().includes(this.richTextElement)) {
				this.removeChild(this.richTextElement)
				this.appendChild(this.nativeRichTextElement)
			}
			this.updateNodes()
			this.updateSelectable()
		}
	}

	/**
	 * Example: a reported height of 240 sets the style to "240px".
	 */
	private fun updateStyleHeight() {
		this.richTextElement.style.setProperty("height", this.textHeight + "px")
	}
	
	/**
	 * A web-mode nodes value that is neither an array nor a non-empty string leaves the previously
	 * loaded page in place.
	 */
	private fun updateNodes() {
		val nodes = this.getAnyAttribute("nodes")
		if(this.mode == "web") {
			if (nodes != null && nodes is UTSArray<*>) {
				val htmlstr = this.generateHTML(nodes as UTSArray<UTSJSONObject>)
				this.parseHtmlString(htmlstr)
			} else if(nodes != null && UTSAndroid.`typeof`(nodes) == "string" && (nodes as String).length > 0) {
				this.parseHtmlString(nodes)
			}
		} else if(this.mode == "native") {
            // Native mode receives the raw nodes value, without generateHTML or htmlParser.
            if(nodes != null) {
                this.nativeRichTextElement.setAnyAttribute("nodes", nodes)
            }
        }
	}

	private fun updateSelectable() {
		val selectable = this.getAttributeValue("selectable", "false")
		if(this.mode == "web") {
			// The attribute text is inserted into the script as is; "true" gives
			// "updateSelection(true)", and an unset or empty value gives "updateSelection(false)".
			val scriptSource = "updateSelection($selectable)"
			this.richTextElement.evalJS(scriptSource)
		} else if(this.mode == "native") {
			this.nativeRichTextElement.setAnyAttribute("selectable", selectable)
		}
	}
	
	/**
	 * Recursive; each element opens with its escaped attributes, then its children are emitted,
	 * then it closes. Example: [{name:"p", children:[{text:"hi"}]}] gives "<p>hi</p>".
	 */
	private fun generateHTML(nodes:UTSArray<UTSJSONObject>): String {
		var html = ""
        for(node in resolveUTSValueIterator(nodes)) {
            // A text field wins over everything else on the node and is appended without escaping.
            if(node["text"] !=null){
                html += node["text"] as String
                continue
            }
			if(node["name"] != null) {
				val name = node["name"] as String
				// tags outside the trust list are skipped together with their children
				if(!trustedTags.has(name)) {
					continue
				}
				html += "<${name}"
                if(node["attrs"] !=null){
                    val attrs = node["attrs"] as UTSJSONObject
					// Attributes with names that fail isValidAttributeName are dropped, while the
					// rest of the element is kept.
					attrs.toMap().forEach { value, attrName ->
						if(this.isValidAttributeName(attrName)) {
							html += " ${attrName}=\"${this.escapeAttributeValue(value.toString(10))}\""
						}
					}
                }
                // img is written self-closing, and its children are never emitted.
                if(name == "img") {
                    html += " />"
                }else{
                    html += ">"
                }
			}

			if(node["children"] != null) {
				// A node with children is read as having a string name here.
				val name = node["name"] as String
				// When children is not an array, the node is left unclosed, because continue skips
				// the closing tag.
				if(node["children"] is UTSArray<*> && name != "img") {
					val children = node["children"] as UTSArray<UTSJSONObject>
					html += this.generateHTML(children)
				}else {
					continue
				}
				html += "</${name}>"
			} else if(node["name"] != null && !voidTags.contains(node["name"] as String)) {
				html += "</${node["name"]}>"
			}
		}
		return html
	}

	private fun isValidAttributeName(name: String): Boolean {
		// Rejects empty names and any name with whitespace, a control character, quotes, angle
		// brackets, slash, equals or backtick; for example, "on click" is refused.
		return name.isNotEmpty() && name.none { it.isWhitespace() || it.isISOControl() || "\"'<>/=`".indexOf(it) >= 0 }
	}

	private fun escapeAttributeValue(value: String): String {
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// twice. Example: a"b becomes a&quot;b.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;")
	}

	private fun parseHtmlString(nodes:String) {
		val htmlstr = this.removeUntrustedTags(nodes)
		// Reloads only when the processed HTML differs, so setting identical content again does
		// not reload the page.
		if(htmlstr != this.htmlString) {
			this.htmlString = htmlstr
			this.reloadHtmlString()
		}
	}

	private fun removeUntrustedTags(string: String): String {
		return htmlParser(string)
	}

	private var _fontFamily = ""
	private var _lineHeight = ""
	private var _fontSize = ""
	/**
	 * The style values used are cached so that _updateStyle can later tell whether the fonts
	 * really changed.
	 */
	private fun reloadHtmlString() {
		val fontFamily = this.getStyleValue("fontFamily", "-apple-system, HelveticaNeue")
		val lineHeight = this.getStyleValue("lineHeight", "1.5")
		val fontSize = this.getStyleValue("fontSize", "16px")
		this._fontFamily = fontFamily
		this._lineHeight = lineHeight
		this._fontSize = fontSize
		val htmlString = this.createHTMLString(this.htmlString, fontFamily, lineHeight, fontSize)
		this.richTextElement.loadData(UniWebViewElementLoadDataOptions(htmlString))
	}

	/**
	 * Content goes into the body as given; the script posts linkClick and imgClick objects, which
	 * the "message" listener reads.
	 */
	private fun createHTMLString(content: String, fontFamily: String, lineHeight: String, fontSize: String): String {
		return """
	    <!DOCTYPE html>
	    <html>
	    <head>
	      <meta charset="UTF-8" name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
	      <style>
	        body {
	          background-color: transparent;
	          font-family: $fontFamily;
	          line-height: $lineHeight;
	          font-size: $fontSize;
	          overflow-x: hidden;
	        }
	        img {
	          max-width: 100%;
	          height: auto;
	        }
	        * {
	          margin: 0;
	        }
	      </style>
	      <script>
			function postMessage(m) {
				window.__uniapp_x_.postMessage(JSON.stringify(m))
			};

			function updateSelection(enabled) {
			    if (enabled) {
			        // 启用文本选择
			        var style = document.getElementById('disable-selection-style');
			        if (style) {
	                    style.remove();
					}
			        document.documentElement.style.webkitTouchCallout = 'default';
	            } else {
					// 禁用文本选择
			        if (!document.getElementById('disable-selection-style')) {
		                var style = document.createElement('style');
	                    style.id = 'disable-selection-style';
			            style.textContent = '* { -webkit-user-select: none !important; user-select: none !important; }';
			            document.head.appendChild(style);
			        }
			        document.documentElement.style.webkitTouchCallout = 'none';
			    }
			}

	        window.onload = function() {
	          // 为所有 a 标签添加点击事件监听器
	          var aTags = document.getElementsByTagName('a');
	          for (var i = 0; i < aTags.length; i++) {
	            aTags[i].addEventListener('click', function(event) {
	              event.preventDefault(); // 阻止默认链接行为
	              var href = event.target.href;
				  			postMessage({'data' : {'linkClick': href}})
	            });
	          }

	          // 为所有 img 标签添加点击事件监听器
	          var imgTags = document.getElementsByTagName('img');
	          for (var i = 0; i < imgTags.length; i++) {
	            imgTags[i].addEventListener('click', function(event) {
	              var src = event.target.src;
	              postMessage({'data': {'imgClick': src}})
	            });
	          }
	        };
	      </script>
	    </head>
	    <body>
	      $content
	    </body>
	    </html>
	  """
	}

	/**
	 * A null or empty attribute falls back to the default.
	 */
	private fun getAttributeValue(key: String, defaultValue: String): String {
		val value = this.getAttribute(key)
        if (value != null && value.length > 0) {
            return value
        }
		return defaultValue
	}

	/**
	 * An empty style value counts as unset and gives the default.
	 */
	private fun getStyleValue(key: String, defaultValue: String): String {
		val value = this.style.getPropertyValue(key)
		if (value.length > 0) {
			return value
		}
		return defaultValue
	}
	
	/**
	 * The cached values serve as defaults, so a font property that has been removed counts as
	 * unchanged rather than triggering a reload.
	 */
	private fun _updateStyle() {
		val fontFamily = this.getStyleValue("fontFamily", this._fontFamily)
		val lineHeight = this.getStyleValue("lineHeight", this._lineHeight)
		val fontSize = this.getStyleValue("fontSize", this._fontSize)
		// With no HTML loaded yet there is nothing to restyle, so reloadHtmlString will pick up
		// the style values on the first load.
		if (this.htmlString.length == 0) {
			return
		}
		if (fontFamily != this._fontFamily || lineHeight != this._lineHeight || fontSize != this._fontSize) {
			this.reloadHtmlString()
			return
		}
	}
	
}
