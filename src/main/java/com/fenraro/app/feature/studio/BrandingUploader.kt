package com.fenraro.app.feature.studio

import com.fenraro.app.feature.apps.HostedApp

/** Uploads agent-generated icon/splash artwork via `POST .../branding`. */
interface BrandingUploader {
    /** @return the updated [HostedApp]. */
    suspend fun upload(workspaceId: String, appId: String, kind: String, jpeg: ByteArray): HostedApp
}
