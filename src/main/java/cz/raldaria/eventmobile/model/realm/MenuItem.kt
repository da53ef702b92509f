/*
 * A drawer menu entry stored in Realm under its id, with its name, its icon URL, an order used by
 * the menu's comparator, and the Handler that decides which screen it opens. status is read from
 * JSON but not stored.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

/**
 * An item of the drawer menu; symbol is its icon's URL.
 */
open class MenuItem : RealmObject() {

    @PrimaryKey
    @Expose
    var id = 0

    @Ignore
    @Expose
    var status: String? = ""

    @Expose
    var name: String? = null

    @Expose
    var symbol: String? = null

    @Expose
    var order = 0

    /**
     * What the item opens.
     */
    @Expose
    var handler: Handler? = null
}
