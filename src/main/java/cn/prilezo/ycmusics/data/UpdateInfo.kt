/*
 * Holds the parsed update fields: version, APK link, notes and force flag.
 */
package cn.prilezo.ycmusics.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
)
