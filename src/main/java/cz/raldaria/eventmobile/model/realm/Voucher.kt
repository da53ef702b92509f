/*
 * Holds one voucher as a Realm record that Gson also fills from JSON, with @SerializedName mapping
 * JSON keys that differ from the field names. Fields marked @Ignore, such as the shop id list and
 * the partner and provider ids, live only in memory, while shopObjects, partner and provider are
 * stored links. The methods read these fields to pick a partner banner from an open Realm and to
 * filter linked shops. They also decide whether the voucher can be used from its type, the Session
 * login and payment state, and a used flag passed by the caller.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.SerializedName

import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.extension.isBetween
import cz.raldaria.eventmobile.preferences.Session

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

import java.util.Date

open class Voucher: RealmObject() {

    @PrimaryKey
    var id = 0

    var name = ""
    var description = ""
    var sale = ""
    @SerializedName("salesum")
    var saleSum = ""
    var image = ""
    var gift: Boolean? = false
    var priority: Int? = 0
    var distance: Int? = null
    var type: Int? = 0
    var visualStyle: Int? = 0
    var uses: Int? = 0
    var provider: Provider? = null
    var eventId: Int? = null
    @SerializedName("voucherCategory")
    var categoryId: Int? = null
    @SerializedName("partnerBanner")
    var partnerBannerId: Int? = null
    @SerializedName("partnerBannerDark")
    var partnerBannerDarkId: Int? = null

    @Ignore
    @SerializedName("partner_id")
    var partnerId: Int? = null

    var dateStart: String? = null
    var dateEnd: String? = null
    var descriptionWeb: String? = null
    @Ignore
    var shops = arrayListOf<Int>()
    var shopObjects: RealmList<Shop> = RealmList()
    @SerializedName("partnersale")
    var partnerSale = ""
    @SerializedName("partnersalesum")
    var partnerSaleSum = ""
    var partnerOffer = ""
    var partner: Partner? = null
    var searchCache = ""
    var codeType: String? = null
    @Ignore
    @SerializedName("provider_id")
    var providerId: Int? = null
    var orderBase = 0
    var orderCategory = 0
    var orderFiltered = 0
    var shareLink = ""

    // Falls back to the regular banner when the dark one is requested but not stored.
    fun getPartnerBanner(realm: Realm, isLight: Boolean): PartnerBanner? =
        if (partnerBannerDarkId == null && partnerBannerId == null)
            /**
             * When neither id is set, this returns null without querying Realm.
             */
            null
        else if (isLight && partnerBannerDarkId != null)
            /**
             * The dark id is tried first, and a missing row falls through the elvis to the regular
             * id.
             */
            realm.where(PartnerBanner::class.java).equalTo("id", partnerBannerDarkId!!).findFirst() ?: partnerBannerId?.let { realm.where(PartnerBanner::class.java).equalTo("id", it).findFirst() }
        else
            partnerBannerId?.let { realm.where(PartnerBanner::class.java).equalTo("id", it).findFirst() }

    /**
     * Each linked shop must have a non-null type, or the !! throws.
     */
    fun findShopsByType(type: ShopType) = shopObjects.filter { type.isEqual(it.type!!) }

    /**
     * Follows the same non-null type rule as findShopsByType and stops at the first match.
     */
    fun hasShopWithType(type: ShopType) = shopObjects.find { type.isEqual(it.type!!) } != null

    fun hasCountryShops(country: String) = shopObjects.any { it.country == country }

    fun getVoucherState(used: Boolean): VoucherState {
        val payment = PaymentState.PAID
        val isLoggedInVoucher = VoucherType.AvailableToLoggedUsers
        val isPaidVoucher = VoucherType.UnlockedAfterPayment
        val isFreeVoucher = VoucherType.FreeVoucher

        // A null or unknown type maps to NotImportant, which passes none of the checks below and
        // ends at NEED_BUY.
        val voucherType = when (type) {
            0 -> isFreeVoucher
            1 -> isLoggedInVoucher
            2 -> isPaidVoucher
            else -> VoucherType.NotImportant
        }

        if (voucherType == isFreeVoucher) {
            return VoucherState.CAN_USE
        }

        if (Session.isLoggedIn && voucherType == isLoggedInVoucher) {
            return VoucherState.CAN_USE
        }

        // used matters only for a paid voucher once the session is PAID; unpaid gives NEED_BUY.
        if (voucherType == isPaidVoucher && Session.getPaymentState() == payment && !used) {
            return VoucherState.CAN_USE
        }

        if (voucherType == isPaidVoucher && Session.getPaymentState() == payment && used) {
            // For example, type 2 with the session PAID and used true gives CAN_NOT_USE, while
            // type 2 with any other payment state gives NEED_BUY.
            return VoucherState.CAN_NOT_USE
        }

        return VoucherState.NEED_BUY
    }

    fun isValidInDate(date: Date) = date.isBetween(dateStart, dateEnd)

    /**
     * Only more than one use counts: uses 2 gives true, while 1, 0 or null give false.
     */
    fun isInfinite() = uses?.let { it > 1 } ?: false

    enum class VoucherType {
        FreeVoucher,
        AvailableToLoggedUsers,
        UnlockedAfterPayment,
        NotImportant
    }

    enum class VisualStyle(val styleId: Int) {
        None(0),
        Topped(1);

        companion object
    }

    enum class VoucherUses {
        OnlyOnce,
        MultipleTimes
    }

    enum class VoucherState {
        CAN_NOT_USE,
        CAN_USE,
        NEED_BUY
    }

    /**
     * Equality needs the same runtime class and the same id, and all other fields are ignored,
     * which matches hashCode returning id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Voucher

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id
    }
}
