/*
 * Creates accounts on the replacement server through the app's AuthApi, with a Retrofit client of
 * its own. account registers a unique e-mail and, unless told not to, opens the activation link.
 * signedIn builds on account: it logs in and stores the result in Session. Both send
 * AppData.resolveEventId, so callers set AppData.eventId beforehand.
 */
package cz.raldaria.eventmobile.test

import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.AuthApi
import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.user.UserInfoModel

import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import stubserver.ReplacementServer

/**
 * Combined with nanoTime, the counter keeps e-mails unique even if two calls read the same
 * nanoTime.
 */
private var accounts = 0

/**
 * Built once, when the file's code is first used. With the RxJava 2 adapter, each blockingFirst
 * waits for the server's answer.
 */
private val auth = Retrofit.Builder()
    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    .addConverterFactory(GsonConverterFactory.create())
    .baseUrl("https://app.auth-service.example")
    .build()
    .create(AuthApi::class.java)

/**
 * An account registered on the replacement server (password "heslo123"), activated unless told not
 * to; returns its e-mail.
 */
fun account(server: ReplacementServer, activated: Boolean = true): String {
    val email = "user${System.nanoTime()}-${accounts++}@example.cz"
    auth.register(RegisterBodyModel(email, "heslo123", AppData.resolveEventId(false), UserInfoModel.UserInfoTerms("2026-12-01T10:00:00.000000Z"))).blockingFirst()
    // The activation response is closed unread, to release the connection. Its status is not
    // checked.
    if (activated) OkHttpClient().newCall(Request.Builder().url(server.activationLink(email)).build()).execute().close()
    return email
}

/**
 * An activated account that the app's Session is logged in with, as the sign-in screens end;
 * returns its e-mail.
 */
fun signedIn(server: ReplacementServer): String {
    val email = account(server)
    val access = auth.login(LoginBodyModel(email, "heslo123", "device", AppData.resolveEventId(false))).blockingFirst()
    // The token goes into Session before the account is created from it. The LoggedIn state is set
    // last.
    Session.setup(access, email)
    Session.createAccountFromSession(RuntimeEnvironment.getApplication())
    Session.state = Session.State.LoggedIn
    return email
}
