package cz.raldaria.eventmobile.server.api.burda

import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.server.model.user.UseVoucherBodyModel
import cz.raldaria.eventmobile.server.model.user.UseVoucherResponseModel
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import cz.raldaria.eventmobile.server.model.user.UserPatchModelBase
import cz.raldaria.eventmobile.server.model.user.UserPatchModelPass
import cz.raldaria.eventmobile.server.model.user.UserVouchersModel
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Slouzi pro komunikace se serverem, co se tyce uzivatele
 */
interface UserApi {

    /**
     * Info o uzivately pres access token
     */
    @GET("/account/me")
    fun info(@Query("accesstoken") accessToken: String): Observable<UserInfoModel>

    /**
     * Uzivatel upravy sve udaje
     */
    @PATCH("/account/me")
    fun editUser(@Query("accesstoken") accessToken: String, @Body requestBody: UserPatchModelBase): Observable<UserInfoModel>

    /**
     * Uzivatel zmeni sve heslo
     */
    @PATCH("/account/me")
    fun editUser(@Query("accesstoken") accessToken: String, @Body requestBody: UserPatchModelPass): Observable<UserInfoModel>

    /**
     * Vypise vouchery uzivatele pro danou udalost
     */
    @GET("/events/{eventId}/data/me")
    fun myVouchers(@Path("eventId") eventId: Int, @Query("accesstoken") accessToken: String): Observable<UserVouchersModel>

    /**
     * Aktualizace user dat
     */
    @POST("/events/{eventId}/data/me")
    fun postDataMeObservable(@Path("eventId") eventId: Int?, @Query("accesstoken") accessToken: String, @Body body: HashMap<String, Array<UserQueue>>): Observable<Response<ResponseBody>>

    /**
     * Uplatneni voucheru
     */
    @POST("/vouchers/{voucherId}/use")
    fun useVoucher(@Path("voucherId") voucherId: Int, @Query("accesstoken") accessToken: String, @Query("deviceUuid") deviceId: String, @Body useVoucherBodyModel: UseVoucherBodyModel): Observable<UseVoucherResponseModel>
}
