/*
 * Converts DataTrackSubscribeException across the FFI buffer: read takes a 4-byte tag from 1 to 4,
 * picks Unpublished, Timeout, Disconnected or Internal, and then reads a message string for each
 * case.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

internal object FfiConverterTypeDataTrackSubscribeError : FfiConverterRustBuffer<DataTrackSubscribeException> {
    override fun read(buf: ByteBuffer): DataTrackSubscribeException {
        // Any tag outside 1 to 4 throws instead of returning a default error.
        return when (buf.getInt()) {
            1 -> DataTrackSubscribeException.Unpublished(
                FfiConverterString.read(buf),
            )

            2 -> DataTrackSubscribeException.Timeout(
                FfiConverterString.read(buf),
            )

            3 -> DataTrackSubscribeException.Disconnected(
                FfiConverterString.read(buf),
            )

            4 -> DataTrackSubscribeException.Internal(
                FfiConverterString.read(buf),
            )

            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Matches write, which puts only the 4-byte tag and no message.
     */
    override fun allocationSize(value: DataTrackSubscribeException): ULong = 4UL

    /**
     * A Timeout, for example, is written as the single int 2.
     */
    override fun write(value: DataTrackSubscribeException, buf: ByteBuffer) {
        when (value) {
            is DataTrackSubscribeException.Unpublished -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackSubscribeException.Timeout -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackSubscribeException.Disconnected -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackSubscribeException.Internal -> {
                buf.putInt(4)
                Unit
            }
        }
    }
}
