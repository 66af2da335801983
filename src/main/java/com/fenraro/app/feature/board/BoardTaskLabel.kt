package com.fenraro.app.feature.board

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 태스크에 붙은 라벨. `labelId` 는 `label_id` 키로 직렬화되며, 생략되면 null 이다. */
@Serializable
data class BoardTaskLabel(
    val id: String,
    @SerialName("label_id")
    val labelId: String? = null,
    val name: String,
    val color: String = "#6366f1",
) {
    /**
     * An empty companion object lets extension members be declared on BoardTaskLabel.Companion.
     */
    companion object
}
