/*
 * Describes a web view entry with a name, link and mode; the accepts strings and status come from
 * JSON but are not stored, while acceptObjects holds the persisted Accept links.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Webview: RealmObject() {

    @PrimaryKey
    @Expose
    var id = 0

    @Expose
    var name = ""

    @Expose
    var link = ""

    @Expose
    var mode: Int? = 0

    @Ignore
    @Expose
    var accepts = arrayListOf<String>()

    @Ignore
    @Expose
    var status = ""

    var acceptObjects: RealmList<Accept> = RealmList()
}
