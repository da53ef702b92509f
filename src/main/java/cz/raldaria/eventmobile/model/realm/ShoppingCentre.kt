/*
 * Stores a shopping centre as a Realm object mapped by Gson, holding its address, coordinates, a
 * distance value and the shops it contains, and exposes its coordinates as a map LatLng.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class ShoppingCentre : RealmObject() {

    @Expose
    open var id: Int = 0

    @Ignore
    @Expose
    open var status: String? = null

    @Expose
    open var street: String? = null

    @Expose
    open var zip: String? = null

    @Expose
    open var city: String? = null

    @Expose
    open var country: String? = null

    @Expose
    open var www: String? = null

    open var shops: RealmList<Shop>? = null

    @Expose
    open var latitude: Float? = null

    @Expose
    open var longitude: Float? = null

    @Expose
    open var name: String? = null

    open var distance: Int? = null

    init {
        name = ""
        status = ""
        street = ""
        city = ""
        zip = ""
        country = ""
        www = ""
        longitude = 0F
        latitude = 0F
        shops = RealmList()
    }

    /**
     * Unlike Shop.position this never returns null: it throws if either coordinate is null, and
     * the init defaults of 0F map to (0.0, 0.0).
     */
    val position: LatLng
        get() = LatLng(latitude!!.toDouble(), longitude!!.toDouble())
}
