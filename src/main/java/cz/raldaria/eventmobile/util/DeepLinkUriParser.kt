/*
 * Lists the deep-link target kinds: voucher detail and web view.
 */
package cz.raldaria.eventmobile.util

class DeepLinkUriParser {
    enum class UriType {
        VoucherDetail,
        WebView;

        companion object
    }
}
