package com.fenraro.app.feature.huddle

import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.fenraro.app.R

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Picture-in-picture for the Huddle feature.
//
// While the policy offers PiP for the current huddle, the Activity is given
// PiP params (aspect ratio, source-rect hint and remote actions). Leaving PiP
// while the Activity is still started lands back on the call screen.
//
// - `inPip` is taken from the Activity's picture-in-picture mode, never from
//   the huddle state.
// - A failing `enterPictureInPictureMode` is treated as "not entered".
class HuddlePipController(
    private val activity: ComponentActivity,
    private val managerProvider: () -> HuddleManager,
) {
    private var bound: HuddleManager? = null

    /**
     * The provider is called at most once; later reads reuse the first manager returned.
     */
    private val manager: HuddleManager
        get() = bound ?: managerProvider().also { bound = it }

    private val _inPip = MutableStateFlow(false)
    val inPip: StateFlow<Boolean> = _inPip.asStateFlow()

    private val _available = MutableStateFlow(false)
    val available: StateFlow<Boolean> = _available.asStateFlow()

    private val _subject = MutableStateFlow<PipSubject?>(null)
    val subject: StateFlow<PipSubject?> = _subject.asStateFlow()

    // Turns manager state into the subject shown in the PiP tile.
    private val tracker = PipSubjectTracker()

    /** The Composable-tracked stage rect. Null until the stage is measured. */
    private var stage: PipRect? = null

    /**
     * Gesture-driven suppression. While true, PiP is not offered and
     * `onUserLeaveHint` does not enter it.
     */
    private var held = false

    /** The inputs of the params last pushed, for drift detection. */
    private var applied: Applied? = null

    /** Observes every params spec as it is built. */
    internal var recorder: ((PipParamsSpec) -> Unit)? = null

    private var observing = false

    private val modeListener =
        Consumer<PictureInPictureModeChangedInfo> { info -> onModeChanged(info.isInPictureInPictureMode) }

    /** Wires the Activity-level listener and lifecycle gate. */
    fun attach() {
        // Seeds the flows from the current Activity state, because the listener only reports later
        // changes.
        _inPip.value = activity.isInPictureInPictureMode
        _available.value = isAvailable()
        activity.addOnPictureInPictureModeChangedListener(modeListener)
        activity.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    // Refresh the gate and clear any hold.
                    _available.value = isAvailable()
                    // A hold does not survive leaving the Activity, so a gesture cut off by the
                    // Activity being left cannot keep PiP suppressed.
                    held = false
                    update()
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    // Unregistering on destroy keeps the Activity from holding this controller's
                    // listener past its lifetime.
                    activity.removeOnPictureInPictureModeChangedListener(modeListener)
                }
            },
        )
    }

    /** Starts observing the manager state. Idempotent. */
    fun bind() {
        if (observing) return
        observing = true
        activity.lifecycleScope.launch {
            manager.state.collect { state ->
                _subject.value =
                    if (state.channelId == null) {
                        // A new huddle must never inherit what was tracked
                        // for the previous one.
                        tracker.reset()
                        null
                    } else {
                        tracker.update(state.participants)
                    }
                // The call has ended: move the task to the back rather than
                // keep showing the PiP tile.
                if (state.channelId == null && _inPip.value) {
                    activity.moveTaskToBack(false)
                }
                update()
            }
        }
    }

    /** True when the device supports PiP and it has not been denied. */
    fun isAvailable(): Boolean = isPipAllowed(activity)

    /**
     * Enters PiP. Returns false on no-op precondition failure; callers must
     * treat a false return as "not entered", never assume true after invoking.
     */
    fun enter(): Boolean {
        // Before bind() no subject or state has been tracked, so entering would build params from
        // an unobserved manager.
        if (!observing) return false
        if (!isAvailable() || !HuddlePipPolicy.shouldOffer(manager.state.value)) {
            return false
        }
        val params = buildParams(force = true, entering = true)
        // A platform exception, for example from the Activity being in the wrong state, counts as
        // not entered rather than propagating.
        return runCatching { activity.enterPictureInPictureMode(params) }.getOrDefault(false)
    }

    /** Enters PiP on a user leave hint when the policy allows it. */
    fun onUserLeaveHint() {
        if (
            !observing ||
            !HuddlePipPolicy.enterOnUserLeaveHint(
                Build.VERSION.SDK_INT,
                manager.state.value,
                isAvailable(),
                held,
            )
        ) {
            return
        }
        enter()
    }

    /** The Composable reports the stage rect in activity (window) coordinates. */
    fun setStageBounds(rect: PipRect?) {
        // Equal rects are ignored so that recomposition reporting the same bounds does not trigger
        // update work.
        if (rect == stage) return
        stage = rect
        update()
    }

    /** A live gesture or an open overlay suppresses PiP. */
    fun holdOff() {
        if (held) return
        held = true
        update()
    }

    fun releaseHold() {
        if (!held) return
        held = false
        update()
    }

    private fun onModeChanged(nowInPip: Boolean) {
        _inPip.value = nowInPip
        // Entering PiP needs no follow-up; exits are only routed once the manager state is
        // observed.
        if (nowInPip || !observing) return
        // Still at least STARTED means the user expanded the tile; otherwise the tile was
        // dismissed and nothing is shown.
        when (HuddlePipPolicy.exit(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))) {
            // The user came back: land on the expanded call screen.
            PipExit.EXPANDED -> manager.showCallScreen()
            PipExit.DISMISSED -> Unit
        }
    }

    /** Pushes params only when one of the transition inputs changed. */
    private fun update() {
        if (!observing) return
        val state = manager.state.value
        // A hold withdraws the offer, which drops the buttons and auto-enter from the pushed
        // params.
        val offer = HuddlePipPolicy.shouldOffer(state) && !held
        val available = isAvailable()
        _available.value = available

        val ratio = HuddlePipPolicy.aspectRatio(_subject.value)
        val desired =
            Applied(
                offer = offer,
                available = available,
                ratio = ratio,
                hint = HuddlePipPolicy.sourceRect(stage, ratio),
                buttons = if (offer) HuddlePipPolicy.buttons(state) else emptyList(),
            )
        // Params are pushed only when an input of the last push changed, so repeated state
        // emissions, resumes and identical stage rects cost no platform call. Because Applied
        // holds offer, availability, ratio, hint and buttons, a button toggling between active and
        // inactive also counts as a change.
        if (desired == applied) return
        applied = desired
        val params = buildParams(force = false, entering = false)
        // A failed push is dropped silently; applied is already updated, so the same inputs will
        // not be retried.
        runCatching { activity.setPictureInPictureParams(params) }
    }

    private fun buildParams(
        force: Boolean,
        entering: Boolean,
    ): PictureInPictureParams {
        val state = manager.state.value
        // With force set, the caller has already checked the policy, so the buttons and auto-enter
        // are built even while held is true. A later update may then push params without them.
        val offer = force || (HuddlePipPolicy.shouldOffer(state) && !held)
        val ratio = HuddlePipPolicy.aspectRatio(_subject.value)
        val buttons = if (offer) HuddlePipPolicy.buttons(state) else emptyList()
        val hint = HuddlePipPolicy.sourceRect(stage, ratio)
        // Auto-enter on home/recents (API 31+).
        val autoEnter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && offer && isAvailable()

        recorder?.invoke(PipParamsSpec(autoEnter, buttons, ratio, hint, entering))

        val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(ratio.width, ratio.height))
        builder.setActions(buttons.map { remoteAction(it) })
        hint?.let { builder.setSourceRectHint(Rect(it.left, it.top, it.right, it.bottom)) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter)
            // Seamless resize stays off because the PiP content is not designed to be rescaled
            // seamlessly between sizes.
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    private fun remoteAction(button: PipButton): RemoteAction {
        val icon =
            when (button.action) {
                PipAction.MIC ->
                    if (button.active) R.drawable.ic_pip_mic_on else R.drawable.ic_pip_mic_off

                PipAction.CAMERA ->
                    if (button.active) R.drawable.ic_pip_camera_on else R.drawable.ic_pip_camera_off

                PipAction.HANG_UP -> R.drawable.ic_pip_hang_up
            }
        val intent =
            // Named by class name, so this compiles without the receiver (which needs the app container).
            Intent().setClassName(activity, "com.fenraro.app.feature.huddle.HuddlePipActionReceiver")
                .setAction(button.action.intentAction)
                .setPackage(activity.packageName)
        val pending =
            PendingIntent.getBroadcast(
                activity,
                PIP_REQUEST_BASE + button.action.ordinal,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        return RemoteAction(
            Icon.createWithResource(activity, icon),
            button.title,
            button.title,
            pending,
        )
    }

    /** The inputs the pushed params were built from. */
    private data class Applied(
        val offer: Boolean,
        val available: Boolean,
        val ratio: PipRatio,
        val hint: PipRect?,
        val buttons: List<PipButton>,
    )

    companion object {
        /** Base for the button PendingIntent request codes (one per PipAction). */
        private const val PIP_REQUEST_BASE = 4900

        /** Combines the feature flag and the app-op mode. Pure and platform-free. */
        internal fun pipAllowed(
            hasFeature: Boolean,
            opMode: Int,
        ): Boolean = hasFeature && opMode == AppOpsManager.MODE_ALLOWED

        /** Whether the device supports PiP at all and it has not been denied. */
        fun isPipAllowed(context: Context): Boolean {
            val hasFeature =
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            if (!hasFeature) return false
            val ops =
                context.getSystemService(AppOpsManager::class.java)
                    ?: return true
            val mode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API 29 the op is read with unsafeCheckOpNoThrow; earlier versions only
                    // have the deprecated checkOpNoThrow. Both return a mode instead of throwing.
                    ops.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(),
                        context.packageName,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    ops.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(),
                        context.packageName,
                    )
                }
            // Any mode other than MODE_ALLOWED, including default or ignored, counts as denied.
            return pipAllowed(hasFeature, mode)
        }
    }
}
