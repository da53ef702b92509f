/*
 * Builds the OkHttpClient for the server calls, using HTTP/1.1 only and 30-second read and connect
 * timeouts. Three application interceptors run in the order they are added: a header rewriter, a
 * logger that logs only on stage builds, and a ProgressInterceptor given the optional listener. On
 * Android 5.0 and older it also tries to force TLS 1.2 through its own socket factory and
 * connection specs.
 */
package cz.raldaria.eventmobile.server.client

import android.os.Build
import android.util.Base64
import cz.raldaria.eventmobile.server.progress.OnAttachmentDownloadListener
import cz.raldaria.eventmobile.server.progress.ProgressInterceptor
import cz.raldaria.eventmobile.util.BuildUtil
import okhttp3.ConnectionSpec
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class BaseClient (private val appVersion: String, private val appName: String) {
    /**
     * Each call builds a new client, and the listener, which may be null, goes straight to
     * ProgressInterceptor.
     */
    fun getClient(listener: OnAttachmentDownloadListener?= null) : OkHttpClient {
        val builder = OkHttpClient().newBuilder()

        builder.protocols(arrayListOf(Protocol.HTTP_1_1))

        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.connectTimeout(30, TimeUnit.SECONDS)

        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY level prints full headers and bodies, so logging is turned on only for stage
        // builds.
        loggingInterceptor.level = if (BuildUtil.isStage) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        builder.addInterceptor(object: Interceptor{
            override fun intercept(chain: Interceptor.Chain): Response {
                val requestBuilder = chain.request().newBuilder()

                val defaults = arrayOf("Content-Version" to "1",
                    "User-Agent" to "Android" + "/" + Build.VERSION.SDK_INT + " " + appName + "/" + appVersion)
                // The map is mutable so that stage builds can add an Authorization entry.
                val result = defaults.toMap().toMutableMap()

                if (BuildUtil.isStage) {
                    val credentialsStage = "stage_user:stage_password"
                    // Encodes the stage credentials as an HTTP Basic authorization value.
                    val basicStage = "Basic " + String(Base64.encode(credentialsStage.toByteArray(), Base64.DEFAULT))
                    result["Authorization"] = basicStage
                }
                // puvodni hlavicky pozadavku se nahradi vychozimi
                return chain.proceed(requestBuilder
                    .headers(result.toHeaders())
                    .build())
            }
        })
        // The logger is added after the header rewriter, so the logged requests show the rewritten
        // headers.
        builder.addInterceptor(loggingInterceptor)
        builder.addInterceptor(ProgressInterceptor(listener))
        // Na Androidu 5.0 a starsim se vynuti TLS 1.2
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                // Passing nulls makes the context use the platform's default key managers, trust
                // managers and random source.
                sc.init(null, null, null)

                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers = trustManagerFactory.trustManagers
                // Throws IllegalStateException unless there is exactly one X509TrustManager; the
                // empty catch below swallows it, and the client keeps OkHttp's default TLS
                // settings.
                check(!(trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)) { "Unexpected default trust managers:" + Arrays.toString(trustManagers) }
                val trustManager = trustManagers[0] as X509TrustManager

                builder.sslSocketFactory(sc.socketFactory, trustManager)

                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()

                // The strict TLS 1.2 spec is tried first, then COMPATIBLE_TLS, and CLEARTEXT keeps
                // plain http URLs working.
                val specs = mutableListOf<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)

                builder.connectionSpecs(specs)
            } catch (exc: Exception) {

            }
        }
        return builder.build()
    }
}
