/*
 * Encodes DataTrackSubscribeOptions, whose only field is bufferSize, as one unsigned Int, so read,
 * write and the size all come from FfiConverterUInt.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackSubscribeOptions: FfiConverterRustBuffer<DataTrackSubscribeOptions> {
    override fun read(buf: ByteBuffer): DataTrackSubscribeOptions {
        return DataTrackSubscribeOptions(
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackSubscribeOptions) = (
            FfiConverterUInt.allocationSize(value.bufferSize)
    )

    override fun write(value: DataTrackSubscribeOptions, buf: ByteBuffer) {
            FfiConverterUInt.write(value.bufferSize, buf)
    }
}
