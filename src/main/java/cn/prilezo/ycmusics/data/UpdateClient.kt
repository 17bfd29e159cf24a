/*
 * Fetches update information from a fixed URL using one shared OkHttp client and turns the JSON
 * reply into an UpdateInfo. An HTTP error or a non-JSON body is thrown as a WebDavException with a
 * message for the user.
 */
package cn.prilezo.ycmusics.data

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

class UpdateClient {
    fun fetchLatest(): UpdateInfo {
        val request = Request.Builder()
            .url(UPDATE_INFO_URL)
            .build()

        // execute() blocks the calling thread, and use closes the response on every path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw WebDavException("检查更新失败：HTTP ${response.code}")
            // A missing body becomes an empty string, which then fails JSON parsing below.
            val body = response.body?.string().orEmpty()
            val json = try {
                JSONObject(body)
            } catch (_: JSONException) {
                throw WebDavException("检查更新失败：更新信息格式不正确（服务器未返回 JSON），请稍后再试")
            }
            // Absent keys fall back to defaults: versionCode 0, forceUpdate false and empty
            // strings.
            return UpdateInfo(
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName"),
                apkUrl = json.optString("apkUrl"),
                releaseNotes = json.optString("releaseNotes"),
                forceUpdate = json.optBoolean("forceUpdate", false),
            )
        }
    }

    private companion object {
        const val UPDATE_INFO_URL = "https://updates.example/app/latest.json"

        /**
         * Built once and shared by every instance, with a 10-second connect timeout and a
         * 15-second read timeout.
         */
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
