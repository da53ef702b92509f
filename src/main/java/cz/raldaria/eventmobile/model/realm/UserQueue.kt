/*
 * Keeps a local queue of favourite and visited voucher entries in Realm, each with a primary key
 * assigned by getNextKey. Enum values are stored as ordinals in _dataType and _state and read back
 * by index.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey

import java.util.Date

open class UserQueue : RealmObject() {

    companion object {
        @JvmStatic
        fun findAll(realm: Realm, dataType: Type): RealmResults<UserQueue> {
            return realm.where(UserQueue::class.java)
                    .equalTo("_dataType", dataType.ordinal)
                    .findAll()
        }

        // highest stored id plus one, or 1 when the table is empty
        @JvmStatic
        fun getNextKey(realm: Realm): Int {
            // For example, stored ids 3 and 7 give a max of 7 and a next key of 8.
            return realm.where(UserQueue::class.java)
                    .max("id")?.toInt()?.let {
                return it + 1
            } ?: 1
        }
    }

    /**
     * Constants are persisted by ordinal, so reordering them would change the meaning of stored
     * rows.
     */
    enum class Type {
        FAVORITE, VISITED
    }

    enum class State {
        OFF, ON
    }

    @PrimaryKey
    open var id: Int = 0

    open var user: String? = null

    @SerializedName("id")
    @Expose
    open var voucherId: Int = 0

    open var _dataType: Int = 0
    open var _state: Int = 0

    var state: State?
        get() = State.values()[_state]
        set(value) {
            _state = value!!.ordinal
        }

    @SerializedName("date")
    @Expose
    open var created: Date? = null

    init {
        created = Date()
    }
}
