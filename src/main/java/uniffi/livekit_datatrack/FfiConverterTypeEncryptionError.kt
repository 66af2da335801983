/*
 * Converts EncryptionException, whose only variant is Failed: read requires tag 1 and then reads
 * its message string, while write and allocationSize deal with just the 4-byte tag.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

internal object FfiConverterTypeEncryptionError : FfiConverterRustBuffer<EncryptionException> {
    override fun read(buf: ByteBuffer): EncryptionException {
        // Any other tag throws before the message is read.
        if (buf.getInt() != 1) {
            throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        return EncryptionException.Failed(
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: EncryptionException): ULong = 4UL

    override fun write(value: EncryptionException, buf: ByteBuffer) {
        when (value) {
            is EncryptionException.Failed -> {
                buf.putInt(1)
                Unit
            }
        }
    }
}
