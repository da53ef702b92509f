/*
 * A Realm-stored banner keyed by id. Its status is read from JSON, but @Ignore keeps it out of the
 * database.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Banner : RealmObject() {

    @PrimaryKey
    @Expose
    var id = 0

    @Ignore
    @Expose
    var status: String? = ""
}
