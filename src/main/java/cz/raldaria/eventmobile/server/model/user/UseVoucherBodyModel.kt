package cz.raldaria.eventmobile.server.model.user

/**
 * Where the voucher is used, if the device knows.
 */
class UseVoucherBodyModel(val latitude: Float?, val longitude: Float?)
