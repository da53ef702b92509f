/*
 * Records a used flag per voucher, one row per voucherId, defaulting to true when created.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class VoucherUse: RealmObject() {

    @PrimaryKey
    @Expose
    var voucherId = 0

    @Expose
    var value = true
}
