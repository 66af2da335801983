/*
 * Receives picture-in-picture control broadcasts and turns them into huddle manager calls: the
 * intent action becomes a PipAction, HuddlePipPolicy picks a PipCommand from the current state,
 * and execute dispatches it.
 */
package com.fenraro.app.feature.huddle

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.fenraro.app.app.NzeroApplication

class HuddlePipActionReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Each PipCommand case maps to a single manager call, except Ignore, which leaves
         * everything unchanged.
         */
        internal fun execute(manager: HuddleManager, command: PipCommand) {
            when (command) {
                is PipCommand.SetMicrophone -> manager.setMicrophoneAsync(command.enabled)
                is PipCommand.SetCamera -> manager.setCameraAsync(command.enabled)
                PipCommand.Leave -> manager.leave()
                is PipCommand.Error -> manager.reportControlError(command.message)
                PipCommand.Ignore -> Unit
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast ends with nothing done if the action is unrecognised or the application
        // isn't a NzeroApplication.
        val action = PipAction.fromIntent(intent.action) ?: return
        val manager = (context.applicationContext as? NzeroApplication)
            ?.container
            ?.huddles
            ?: return
        // The permission is read on each delivery, so the policy always sees the current grant.
        val cameraPermissionGranted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        execute(
            manager = manager,
            command = HuddlePipPolicy.command(
                action = action,
                state = manager.state.value,
                cameraPermission = cameraPermissionGranted,
            ),
        )
    }
}
