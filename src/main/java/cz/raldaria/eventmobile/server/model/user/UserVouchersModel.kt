package cz.raldaria.eventmobile.server.model.user

/**
 * The user's data of one event: ids of liked, visited and used vouchers, and the payment state.
 */
class UserVouchersModel(
    val likes: ArrayList<Int> = arrayListOf(),
    val visits: ArrayList<Int> = arrayListOf(),
    val vouchers: ArrayList<Int> = arrayListOf(),
    val paymentState: String? = null
)
