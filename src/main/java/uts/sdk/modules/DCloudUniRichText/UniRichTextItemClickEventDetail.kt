package uts.sdk.modules.DCloudUniRichText

/**
 * eg. src of a tapped image, href of a tapped link
 */
open class UniRichTextItemClickEventDetail(var src: String?, var href: String?)
