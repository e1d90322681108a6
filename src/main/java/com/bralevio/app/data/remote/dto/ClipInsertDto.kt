package com.bralevio.app.data.remote.dto

import com.google.gson.annotations.SerializedName

/** Body of a clip insert; createdAt is an ISO-8601 instant. */
data class ClipInsertDto(
    @SerializedName("device_id") val deviceId: String,
    val text: String,
    @SerializedName("created_at") val createdAt: String,
)

/** A row the backend answers with; its id becomes the clip's remoteId. */
data class ClipRowDto(
    val id: String?,
)
