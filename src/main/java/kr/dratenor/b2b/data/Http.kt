/*
 * One shared OkHttp client for Api: 10-second connect, 20-second read/write timeouts, 60-second
 * pings, connection retries.
 */
package kr.dratenor.b2b.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object Http {
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .pingInterval(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}
