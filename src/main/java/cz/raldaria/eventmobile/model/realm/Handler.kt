/*
 * An embedded Realm object that tells a menu item what to open. type is matched against Type's
 * string values, and value is an integer argument whose meaning depends on the type. PaymentValue
 * is not stored; it is the choice passed around the purchase dialog.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import io.realm.RealmObject

/**
 * What a screen opens: type is one of Type's values, value its argument (a web view's id, or a
 * VouchersListValue).
 */
open class Handler : RealmObject() {

    @Expose
    var type: String? = null

    @Expose
    var value: Int? = null

    enum class Type(val value: String) {
        WebView("webview"),
        VouchersList("vouchers"),
        Contact("contact"),
        NearbyShops("nearbyShops")
    }

    /**
     * Favorites is 1; any other value is treated as the full list.
     */
    enum class VouchersListValue(val value: Int) {
        All(0),
        Favorites(1)
    }

    enum class PaymentValue {
        UNLOCK,
        BUY
    }
}
