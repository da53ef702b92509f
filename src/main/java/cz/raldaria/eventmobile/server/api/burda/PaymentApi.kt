package cz.raldaria.eventmobile.server.api.burda

import cz.raldaria.eventmobile.server.model.payment.PaymentResponseModel
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Platebni API
 */
interface PaymentApi {

    /**
     * Platebni data pro zaplaceni voucheru
     */
    @GET("/events/{eventId}/payment/me/gopay")
    fun getGoPayData(@Path("eventId") id: Int?, @Query("accesstoken") accessToken: String) : Observable<PaymentResponseModel>


    /**
     * Platebni data pro zaplaceni voucheru
     */
    @GET("/events/{eventId}/payment/me/magazine")
    fun getMagazineData(@Path("eventId") id: Int?, @Query("accesstoken") accessToken: String) : Observable<PaymentResponseModel>
}
