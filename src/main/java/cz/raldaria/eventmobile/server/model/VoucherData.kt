/*
 * Models one voucher entry of the aggregate payload, mostly as nullable strings and integers that
 * Gson fills by property name unless @SerializedName gives another JSON key. Shops, category,
 * partner, provider and banners are held as plain integers rather than nested objects, and an
 * optional VoucherOrder carries three sort positions. Equality, hashing and toString run over
 * every property, with VoucherOrder compared by its own equals. VoucherOrder also supplies a
 * Deserializer that builds it field by field from a JSON object.
 */
package cz.raldaria.eventmobile.server.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.lang.reflect.Type
import java.util.ArrayList

class VoucherData {
    var id: Int = 0
    var name: String? = ""
    var description: String? = ""
    var descriptionWeb: String? = null
    var sale: String? = ""
    /**
     * Maps the lower-case JSON key salesum onto the camel-case property.
     */
    @SerializedName("salesum")
    var saleSum: String? = ""
    var status: String? = ""
    var image: String? = ""
    var dateStart: String? = null
    var dateEnd: String? = null
    var gift: Boolean? = false
    var priority: Int? = 0
    var eventId: Int? = null
    /**
     * Shop references as plain integers; equals and hashCode compare this list element by element
     * in order.
     */
    var shops: ArrayList<Int> = arrayListOf()
    var type: Int? = 0
    var visualStyle: Int? = 0
    var codeType: String? = null
    var uses: Int? = 0

    /**
     * The JSON key voucherCategory carries an integer here, stored as categoryId.
     */
    @SerializedName("voucherCategory")
    var categoryId: Int? = null

    /**
     * The snake-case key partner_id maps onto the camel-case property; provider_id below works the
     * same way.
     */
    @SerializedName("partner_id")
    var partnerId: Int? = null

    @SerializedName("partnersale")
    var partnerSale: String? = ""

    @SerializedName("provider_id")
    var providerId: Int? = null

    /**
     * Both partnerBanner keys hold integers here, kept under Id-suffixed names, while
     * AggregateData uses partnerBanner as the key for its list of banner objects.
     */
    @SerializedName("partnerBanner")
    var partnerBannerId: Int? = null

    @SerializedName("partnerBannerDark")
    var partnerBannerDarkId: Int? = null
    var partnerOffer: String? = ""

    @SerializedName("partnersalesum")
    var partnerSaleSum: String? = ""
    var distance: Int? = null
    var shareLink: String? = ""
    var order: VoucherOrder? = null

    /**
     * Three integer sort positions defaulting to 0, with value equality over all three.
     */
    class VoucherOrder(
        var base: Int = 0,
        var filtered: Int = 0,
        var category: Int = 0
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is VoucherOrder) return false

            if (base != other.base) return false
            if (filtered != other.filtered) return false
            if (category != other.category) return false

            return true
        }

        /**
         * For base 1, filtered 2, category 3 the hash is (1*31 + 2)*31 + 3 = 1026.
         */
        override fun hashCode(): Int {
            var result = base
            result = 31 * result + filtered
            result = 31 * result + category
            return result
        }

        override fun toString(): String {
            return "VoucherOrder(base=$base, filtered=$filtered, category=$category)"
        }

        /**
         * Typed as JsonDeserializer<Any>; typeOfT and context go unused and the result is always a
         * VoucherOrder.
         */
        class Deserializer: JsonDeserializer<Any> {

            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): Any {
                // A JSON value that is not an object, such as an array or a number, makes this
                // cast throw ClassCastException.
                val jsonObject = json as JsonObject
                // A missing key makes the lookup return null and the .asInt call throw; a numeric
                // string like "3" is parsed to 3, while a fraction like 2.9 is cut to 2.
                return VoucherOrder(
                    base = jsonObject["base"].asInt,
                    filtered = jsonObject["filtered"].asInt,
                    category = jsonObject["category"].asInt
                )
            }

        }

    }

    /**
     * Compares every property in declaration order and returns at the first mismatch; nullable
     * properties match when both are null, shops by elements and order through
     * VoucherOrder.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VoucherData) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (descriptionWeb != other.descriptionWeb) return false
        if (sale != other.sale) return false
        if (saleSum != other.saleSum) return false
        if (status != other.status) return false
        if (image != other.image) return false
        if (dateStart != other.dateStart) return false
        if (dateEnd != other.dateEnd) return false
        if (gift != other.gift) return false
        if (priority != other.priority) return false
        if (eventId != other.eventId) return false
        if (shops != other.shops) return false
        if (type != other.type) return false
        if (visualStyle != other.visualStyle) return false
        if (codeType != other.codeType) return false
        if (uses != other.uses) return false
        if (categoryId != other.categoryId) return false
        if (partnerId != other.partnerId) return false
        if (partnerSale != other.partnerSale) return false
        if (providerId != other.providerId) return false
        if (partnerBannerId != other.partnerBannerId) return false
        if (partnerBannerDarkId != other.partnerBannerDarkId) return false
        if (partnerOffer != other.partnerOffer) return false
        if (partnerSaleSum != other.partnerSaleSum) return false
        if (distance != other.distance) return false
        if (shareLink != other.shareLink) return false
        if (order != other.order) return false

        return true
    }

    /**
     * Seeds with id and folds in the same properties equals checks, in the same order, with each
     * null adding 0, so equal vouchers always share a hash.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (descriptionWeb?.hashCode() ?: 0)
        result = 31 * result + (sale?.hashCode() ?: 0)
        result = 31 * result + (saleSum?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (dateStart?.hashCode() ?: 0)
        result = 31 * result + (dateEnd?.hashCode() ?: 0)
        result = 31 * result + (gift?.hashCode() ?: 0)
        result = 31 * result + (priority?.hashCode() ?: 0)
        result = 31 * result + (eventId?.hashCode() ?: 0)
        result = 31 * result + shops.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (visualStyle?.hashCode() ?: 0)
        result = 31 * result + (codeType?.hashCode() ?: 0)
        result = 31 * result + (uses?.hashCode() ?: 0)
        result = 31 * result + (categoryId?.hashCode() ?: 0)
        result = 31 * result + (partnerId?.hashCode() ?: 0)
        result = 31 * result + (partnerSale?.hashCode() ?: 0)
        result = 31 * result + (providerId?.hashCode() ?: 0)
        result = 31 * result + (partnerBannerId?.hashCode() ?: 0)
        result = 31 * result + (partnerBannerDarkId?.hashCode() ?: 0)
        result = 31 * result + (partnerOffer?.hashCode() ?: 0)
        result = 31 * result + (partnerSaleSum?.hashCode() ?: 0)
        result = 31 * result + (distance?.hashCode() ?: 0)
        result = 31 * result + (shareLink?.hashCode() ?: 0)
        result = 31 * result + (order?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every property as name=value, embedding VoucherOrder's own toString for order.
     */
    override fun toString(): String {
        return "VoucherData(id=$id, name=$name, description=$description, descriptionWeb=$descriptionWeb, sale=$sale, saleSum=$saleSum, status=$status, image=$image, dateStart=$dateStart, dateEnd=$dateEnd, gift=$gift, priority=$priority, eventId=$eventId, shops=$shops, type=$type, visualStyle=$visualStyle, codeType=$codeType, uses=$uses, categoryId=$categoryId, partnerId=$partnerId, partnerSale=$partnerSale, providerId=$providerId, partnerBannerId=$partnerBannerId, partnerBannerDarkId=$partnerBannerDarkId, partnerOffer=$partnerOffer, partnerSaleSum=$partnerSaleSum, distance=$distance, shareLink=$shareLink, order=$order)"
    }

}
