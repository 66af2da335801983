/*
 * Converts a DataTrackFrame to and from a byte buffer by handing each field to its own converter:
 * the payload byte array first, then the optional user timestamp.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackFrame: FfiConverterRustBuffer<DataTrackFrame> {
    override fun read(buf: ByteBuffer): DataTrackFrame {
        return DataTrackFrame(
            uniffi.livekit_common.FfiConverterByteArray.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackFrame) = (
            uniffi.livekit_common.FfiConverterByteArray.allocationSize(value.payload) +
            FfiConverterOptionalULong.allocationSize(value.userTimestamp)
    )

    /**
     * Fields are written in the same order read consumes them; swapping them would misalign every
     * value that follows.
     */
    override fun write(value: DataTrackFrame, buf: ByteBuffer) {
            uniffi.livekit_common.FfiConverterByteArray.write(value.payload, buf)
            FfiConverterOptionalULong.write(value.userTimestamp, buf)
    }
}
