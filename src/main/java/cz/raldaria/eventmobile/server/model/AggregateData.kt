/*
 * Describes the body of an aggregate response as Gson reads it: a generation date, an optional
 * base screen handler, a max validity string, and lists of webviews, menu items, vouchers, voucher
 * categories, partners, providers, shopping centres, shops, banners and partner banners. Each
 * @SerializedName fixes the JSON key, which differs from the property name for voucherCategories,
 * shoppingCenters and partnerBanners.
 */
package cz.raldaria.eventmobile.server.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import cz.raldaria.eventmobile.model.realm.Banner
import cz.raldaria.eventmobile.model.realm.Handler
import cz.raldaria.eventmobile.model.realm.MenuItem
import cz.raldaria.eventmobile.model.realm.Partner
import cz.raldaria.eventmobile.model.realm.PartnerBanner
import cz.raldaria.eventmobile.model.realm.Provider
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.ShoppingCentre
import cz.raldaria.eventmobile.model.realm.VoucherCategory
import cz.raldaria.eventmobile.model.realm.Webview

import java.util.ArrayList

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, and
 * keys missing from the JSON leave these defaults in place.
 */
class AggregateData(
    @SerializedName("generationDate")
    @Expose
    var generationDate: String = "",

    @SerializedName("baseScreen")
    @Expose
    var baseScreen: Handler? = null,

    @SerializedName("webviews")
    @Expose
    var webviews: ArrayList<Webview> = arrayListOf(),

    @SerializedName("menuItems")
    @Expose
    var menuItems: ArrayList<MenuItem> = arrayListOf(),

    @SerializedName("vouchers")
    @Expose
    var vouchers: ArrayList<VoucherData> = arrayListOf(),

    @SerializedName("vouchercategories")
    @Expose
    var voucherCategories: ArrayList<VoucherCategory> = arrayListOf(),

    @SerializedName("partners")
    @Expose
    var partners: ArrayList<Partner> = arrayListOf(),

    @SerializedName("providers")
    @Expose
    var providers: ArrayList<Provider> = arrayListOf(),

    @SerializedName("shoppingcenters")
    @Expose
    var shoppingCenters: ArrayList<ShoppingCentre> = arrayListOf(),

    @SerializedName("shops")
    @Expose
    var shops: ArrayList<Shop> = arrayListOf(),

    @SerializedName("banners")
    @Expose
    var banners: ArrayList<Banner> = arrayListOf(),

    @SerializedName("partnerBanner")
    @Expose
    var partnerBanners: ArrayList<PartnerBanner>? = arrayListOf(),

    @SerializedName("maxValidity")
    @Expose
    var maxValidity: String? = ""
)
