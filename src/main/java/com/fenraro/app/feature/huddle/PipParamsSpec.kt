package com.fenraro.app.feature.huddle

/**
 * A typed, inspectable description of the
 * [PictureInPictureParams] the finder builds. Android only
 * hands the app an unreadable `PictureInPictureParams`, so this data mirror is
 * what lets the buttons / ratio / auto-enter / source-rect *decisions* be unit
 * tested without ever entering picture-in-picture. `android.graphics.Rect` stays
 * out of it.
 *
 * [ratio] is the aspect to build with.
 * [entering] records whether the params are meant for entering picture-in-picture.
 */
data class PipParamsSpec(
    val autoEnter: Boolean,
    val buttons: List<PipButton>,
    val ratio: PipRatio,
    val hint: PipRect?,
    val entering: Boolean,
)
