package cz.raldaria.eventmobile.test

import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.AuthApi
import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.user.UserInfoModel

import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import stubserver.ReplacementServer

private var accounts = 0

/**
 * Registers and activates an account on the replacement server, then logs the app's Session in
 * with it, as the sign-in screens end; returns its e-mail.
 */
fun signedIn(server: ReplacementServer): String {
    val email = "user${System.nanoTime()}-${accounts++}@example.cz"
    val auth = Retrofit.Builder()
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl("https://app.auth-service.example")
        .build()
        .create(AuthApi::class.java)
    val eventId = AppData.resolveEventId(false)
    auth.register(RegisterBodyModel(email, "heslo123", eventId, UserInfoModel.UserInfoTerms("2026-12-01T10:00:00.000000Z"))).blockingFirst()
    OkHttpClient().newCall(Request.Builder().url(server.activationLink(email)).build()).execute().close()
    val access = auth.login(LoginBodyModel(email, "heslo123", "device", eventId)).blockingFirst()
    Session.setup(access, email)
    Session.state = Session.State.LoggedIn
    return email
}
