/*
 * Stores a shop as a Realm object filled by Gson, linking it to its provider, shopping centre and
 * opening hours. position turns the stored coordinates into a map LatLng. isValidInDate asks
 * VoucherRepository for this shop's vouchers to decide whether any of them applies on a given
 * date.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import cz.raldaria.eventmobile.model.repository.VoucherRepository

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

import java.util.Date

open class Shop : RealmObject() {

    @SerializedName("provider_id")
    @Expose
    open var providerId: Int? = null

    @Expose
    open var id: Int = 0

    @Ignore
    @Expose
    open var status: String? = null

    @Expose
    open var type: String? = null

    @Expose
    open var name: String? = null

    @Expose
    open var street: String? = null

    @Expose
    open var zip: String? = null

    @Expose
    open var city: String? = null

    @Expose
    open var www: String? = null

    @Expose
    open var link: String? = null

    @Expose
    open var latitude: Float? = null

    @Expose
    open var longitude: Float? = null

    @Expose
    open var mapImage: String? = null

    @Expose
    open var country: String? = null

    open var provider: Provider? = null

    open var shoppingCentre: ShoppingCentre? = null

    @SerializedName("shoppingcenter_id")
    @Expose
    open var shoppingCentreId: Int? = null

    @SerializedName("openinghoursShort")
    @Expose
    open var openingHoursText: String? = null

    @SerializedName("openinghours")
    @Expose
    open var openingHours: RealmList<OpeningHour>? = null

    open var distance: Int? = null

    open var searchCache: String? = null

    /**
     * Coordinates start at 0F rather than null, so a new shop reports position (0.0, 0.0) instead
     * of null.
     */
    init {
        name = ""
        type = ""
        status = ""
        street = ""
        city = ""
        zip = ""
        www = ""
        link = ""
        longitude = 0F
        latitude = 0F
        mapImage = ""
        country = ""
        searchCache = ""
        openingHours = RealmList()
    }

    /**
     * Null when either coordinate is null; otherwise latitude 50.08F and longitude 14.42F give a
     * LatLng of about (50.08, 14.42) after widening to Double.
     */
    val position: LatLng?
        get() {
            latitude?.let { lat ->
                longitude?.let { lng ->
                    return LatLng(lat.toDouble(), lng.toDouble())
                }
            }

            return null
        }

    /**
     * Returns true at the first voucher of this shop whose isValidInDate accepts the date, and
     * false when the shop has no vouchers or none match.
     */
    fun isValidInDate(realm: Realm, date: Date): Boolean {
        val vouchers = VoucherRepository.findByShop(realm, id)

        if (vouchers.isNotEmpty()) {
            vouchers.forEach { voucher ->
                if (voucher.isValidInDate(date)) {
                    return true
                }
            }
        }

        return false
    }
}
