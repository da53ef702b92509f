/*
 * A Realm-stored record that holds only its integer primary key.
 */
package cz.raldaria.eventmobile.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Beacon : RealmObject() {

    @PrimaryKey
    var id = 0
}
