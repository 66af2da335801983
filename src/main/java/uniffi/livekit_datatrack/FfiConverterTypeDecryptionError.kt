/*
 * Converts DecryptionException, whose only variant is Failed: read requires tag 1 and then reads
 * its message string, while write and allocationSize deal with just the 4-byte tag.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

internal object FfiConverterTypeDecryptionError : FfiConverterRustBuffer<DecryptionException> {
    override fun read(buf: ByteBuffer): DecryptionException {
        // Any other tag throws before the message is read.
        if (buf.getInt() != 1) {
            throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        return DecryptionException.Failed(
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: DecryptionException): ULong = 4UL

    override fun write(value: DecryptionException, buf: ByteBuffer) {
        when (value) {
            is DecryptionException.Failed -> {
                buf.putInt(1)
                Unit
            }
        }
    }
}
