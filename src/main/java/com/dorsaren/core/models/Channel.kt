/*
 * Holds one channel as parsed by Moshi and passed between Android components as a Parcelable, plus
 * a local icon resource id kept outside the constructor.
 */
package com.dorsaren.core.models

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class Channel(
    @Json(name = "hls") val hls: List<String>,
    @Json(name = "icon") val icon: String,
    @Json(name = "preview") val preview: String,
    @Json(name = "program") val program: Program?,
    @Json(name = "title") val title: String
) : Parcelable {
    @IgnoredOnParcel
    var defaultIconRes = 0

    // defaultIconRes is not a constructor property, so it is compared explicitly
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Channel

        if (hls != other.hls) return false
        if (icon != other.icon) return false
        if (preview != other.preview) return false
        if (program != other.program) return false
        if (title != other.title) return false
        return defaultIconRes == other.defaultIconRes
    }

    /**
     * Combines the same six fields that equals compares, so equal channels get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = hls.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + preview.hashCode()
        result = 31 * result + (program?.hashCode() ?: 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + defaultIconRes
        return result
    }
}
