/*
 * Moshi-mapped, parcelable programme entry with a precomputed hour-minute display range.
 */
package com.dorsaren.core.models

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.dorsaren.core.helpers.Utils
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class Program(
    @Json(name = "endedAt") val endedAt: String,
    @Json(name = "startedAt") val startedAt: String,
    @Json(name = "title") val title: String
) : Parcelable {

    @IgnoredOnParcel
    val beautyTime = Utils().getDate(startedAt) + " - " + Utils().getDate(endedAt)
}
