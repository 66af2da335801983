/*
 * Passes a DataTrackStream across as a Long handle: lower returns the stream's
 * uniffiCloneHandle(), and lift wraps a received handle in a new DataTrackStream.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 *
 * @suppress
 */
public object FfiConverterTypeDataTrackStream: FfiConverter<DataTrackStream, Long> {
    override fun lift(value: Long): DataTrackStream {
        return DataTrackStream(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun lower(value: DataTrackStream): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * Always eight bytes, the Long that write puts.
     */
    override fun allocationSize(value: DataTrackStream) = 8UL

    override fun write(value: DataTrackStream, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
