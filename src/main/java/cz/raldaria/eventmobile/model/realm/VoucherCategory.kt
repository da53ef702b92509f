/*
 * Stores a voucher category with its linked shops and vouchers in Realm; status is marked @Ignore,
 * so it is kept only in memory after Gson parsing.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class VoucherCategory: RealmObject() {

    @PrimaryKey
    @Expose
    var id = 0

    @Expose
    var name = ""

    @Ignore
    @Expose
    var status = ""

    var shops: RealmList<Shop> = RealmList()

    var vouchers: RealmList<Voucher> = RealmList()
}
