/*
 * A Realm-stored record keyed by a string id. Its type should hold one of AcceptType's strings,
 * such as "userToken" or "language".
 */
package cz.raldaria.eventmobile.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * One header a web view's page accepts; type is one of AcceptType's values.
 */
open class Accept : RealmObject() {

    @PrimaryKey
    var id: String? = null

    var type: String? = null

    enum class AcceptType(val type: String) {
        UserToken("userToken"),
        Language("language"),
        Country("country"),
        VisualMode("visualMode")
    }
}
