/*
 * A custom event of the given type whose detail carries the nullable src and href values.
 */
package uts.sdk.modules.DCloudUniRichText

import io.dcloud.uniapp.runtime.UniCustomEvent

open class UniRichTextItemClickEvent(
    type: String,
    src: String?,
    href: String?
) : UniCustomEvent<UniRichTextItemClickEventDetail>(type, UniRichTextItemClickEventDetail(src, href))
