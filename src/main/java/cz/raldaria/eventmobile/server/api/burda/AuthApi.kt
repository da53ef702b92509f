package cz.raldaria.eventmobile.server.api.burda

import cz.raldaria.eventmobile.server.model.auth.AccessModel
import cz.raldaria.eventmobile.server.model.auth.AppleLoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.FacebookLoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RefreshBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.auth.ResendBodyModel
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Slouzi pro komunikaci se serverem, co se tyce autorizace
 */
interface AuthApi {

    /**
     * Login pres FB
     */
    @POST("/account/facebook")
    fun fbLogin(@Body body: FacebookLoginBodyModel): Observable<AccessModel>

    /**
     * Login pres Apple
     */
    @POST("/account/apple")
    fun appleLogin(@Body body: AppleLoginBodyModel): Observable<AccessModel>

    /**
     * Login pres email a heslo
     */
    @POST("/account/login")
    fun login(@Body body: LoginBodyModel): Observable<AccessModel>

    /**
     * Refresh access tokenu
     */
    @POST("/account/refresh")
    fun refresh(@Body body: RefreshBodyModel): Observable<AccessModel>

    /**
     * Reqgistrace noveho uzivatele
     */
    @POST("/account/registration")
    fun register(@Body body: RegisterBodyModel): Observable<ResponseBody>

    /**
     * Opetovne zaslani aktivace
     */
    @POST("/account/resendactivation")
    fun resend(@Body body: ResendBodyModel): Observable<ResponseBody>

    /**
     * Zapomenute heslo
     */
    @POST("/account/recovery")
    fun forgottenPassword(@Body body: ResendBodyModel): Observable<ResponseBody>

}
