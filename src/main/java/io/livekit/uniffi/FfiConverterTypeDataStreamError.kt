package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * Converts DataStreamException to and from a buffer as a 4-byte variant tag followed by that
 * variant's fields. Tags run from 1 to 15, and read, allocationSize and write must use the same
 * numbering and field order.
 */
object FfiConverterTypeDataStreamError: FfiConverterRustBuffer<DataStreamException> {
    override fun read(buf: ByteBuffer): DataStreamException {
        
            // The tag is read first. Any value outside 1..15 throws, so a new variant needs a
            // branch here as well as in write and allocationSize.
            return when(buf.getInt()) {
            1 -> DataStreamException.AlreadyClosed()
            2 -> DataStreamException.AbnormalEnd(FfiConverterString.read(buf))
            3 -> DataStreamException.Utf8(FfiConverterString.read(buf))
            4 -> DataStreamException.InvalidHeader()
            5 -> DataStreamException.MissedChunk()
            6 -> DataStreamException.LengthExceeded()
            7 -> DataStreamException.Incomplete()
            8 -> DataStreamException.SendFailed()
            9 -> DataStreamException.Io(FfiConverterString.read(buf))
            10 -> DataStreamException.Internal()
            // Kotlin evaluates arguments left to right, so the first read fills expected and the
            // second fills received. This matches the order write puts them in.
            11 -> DataStreamException.EncryptionTypeMismatch(FfiConverterTypeEncryptionType.read(buf), FfiConverterTypeEncryptionType.read(buf))
            12 -> DataStreamException.HeaderTooLarge()
            13 -> DataStreamException.PayloadTooLarge()
            14 -> DataStreamException.Decompression()
            15 -> DataStreamException.InvalidFileName()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must equal the exact number of bytes write produces for the same value: 4 for the tag plus
     * each field. Fieldless variants such as AlreadyClosed take exactly 4 bytes.
     */
    override fun allocationSize(value: DataStreamException): ULong {
        return when(value) {
            is DataStreamException.AlreadyClosed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.AbnormalEnd -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is DataStreamException.Utf8 -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is DataStreamException.InvalidHeader -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.MissedChunk -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.LengthExceeded -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.Incomplete -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.SendFailed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.Io -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is DataStreamException.Internal -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.EncryptionTypeMismatch -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterTypeEncryptionType.allocationSize(value.expected)
                + FfiConverterTypeEncryptionType.allocationSize(value.received)
            )
            is DataStreamException.HeaderTooLarge -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.PayloadTooLarge -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.Decompression -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataStreamException.InvalidFileName -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    /**
     * Each tag here must match the number read maps back to the same variant. Fields are written
     * in the order read consumes them, with nothing between them.
     */
    override fun write(value: DataStreamException, buf: ByteBuffer) {
        when(value) {
            is DataStreamException.AlreadyClosed -> {
                buf.putInt(1)
                Unit
            }
            is DataStreamException.AbnormalEnd -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
            }
            is DataStreamException.Utf8 -> {
                buf.putInt(3)
                FfiConverterString.write(value.reason, buf)
            }
            is DataStreamException.InvalidHeader -> {
                buf.putInt(4)
                Unit
            }
            is DataStreamException.MissedChunk -> {
                buf.putInt(5)
                Unit
            }
            is DataStreamException.LengthExceeded -> {
                buf.putInt(6)
                Unit
            }
            is DataStreamException.Incomplete -> {
                buf.putInt(7)
                Unit
            }
            is DataStreamException.SendFailed -> {
                buf.putInt(8)
                Unit
            }
            is DataStreamException.Io -> {
                buf.putInt(9)
                FfiConverterString.write(value.reason, buf)
            }
            is DataStreamException.Internal -> {
                buf.putInt(10)
                Unit
            }
            is DataStreamException.EncryptionTypeMismatch -> {
                // expected goes before received because read takes the first
                // EncryptionTypeMismatch field as expected.
                buf.putInt(11)
                FfiConverterTypeEncryptionType.write(value.expected, buf)
                FfiConverterTypeEncryptionType.write(value.received, buf)
                Unit
            }
            is DataStreamException.HeaderTooLarge -> {
                buf.putInt(12)
                Unit
            }
            is DataStreamException.PayloadTooLarge -> {
                buf.putInt(13)
                Unit
            }
            is DataStreamException.Decompression -> {
                buf.putInt(14)
                Unit
            }
            is DataStreamException.InvalidFileName -> {
                buf.putInt(15)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
