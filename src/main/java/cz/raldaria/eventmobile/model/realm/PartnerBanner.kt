/*
 * A partner's sale bar stored in Realm under its id: text and background colours as strings, plus
 * three icon URLs. status is read from JSON but not stored.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

/**
 * A partner's sale bar: colours as "#RRGGBB" and icon URLs.
 */
open class PartnerBanner : RealmObject() {

    @PrimaryKey
    @Expose
    var id = 0

    @Ignore
    @Expose
    var status: String? = null

    @Expose
    var textColor: String? = null

    @Expose
    var backgroundColor: String? = null

    @Expose
    var iconLeft: String? = null

    @Expose
    var iconRight: String? = null

    @Expose
    var iconList: String? = null
}
