/*
 * Converts DataTrackFrameEncoding values to and from a byte buffer as a 4-byte integer tag,
 * followed by a string only for Custom. read maps a tag back to a variant, allocationSize reports
 * the bytes write will need, and write emits the tag plus any string. The tag numbers in read and
 * write must stay paired, and allocationSize must cover everything write puts, so a change to one
 * method has to be mirrored in the other two.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

internal object FfiConverterTypeDataTrackFrameEncoding: FfiConverterRustBuffer<DataTrackFrameEncoding> {
    override fun read(buf: ByteBuffer): DataTrackFrameEncoding {
        // Consumes the 4-byte tag first; for example a tag of 5 yields Cbor and leaves the buffer
        // just past those 4 bytes.
        return when(buf.getInt()) {
            1 -> DataTrackFrameEncoding.Ros1
            2 -> DataTrackFrameEncoding.Cdr
            3 -> DataTrackFrameEncoding.Protobuf
            4 -> DataTrackFrameEncoding.Flatbuffer
            5 -> DataTrackFrameEncoding.Cbor
            6 -> DataTrackFrameEncoding.Msgpack
            7 -> DataTrackFrameEncoding.Json
            8 -> DataTrackFrameEncoding.Other
            // Only tag 9 reads further, taking the custom label string that write places right
            // after the tag.
            9 -> DataTrackFrameEncoding.Custom (
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackFrameEncoding): ULong {
        // Every fieldless variant needs only the 4-byte tag; Custom adds whatever
        // FfiConverterString needs for its label.
        return when(value) {
            is DataTrackFrameEncoding.Ros1 -> 4UL
            is DataTrackFrameEncoding.Cdr -> 4UL
            is DataTrackFrameEncoding.Protobuf -> 4UL
            is DataTrackFrameEncoding.Flatbuffer -> 4UL
            is DataTrackFrameEncoding.Cbor -> 4UL
            is DataTrackFrameEncoding.Msgpack -> 4UL
            is DataTrackFrameEncoding.Json -> 4UL
            is DataTrackFrameEncoding.Other -> 4UL
            is DataTrackFrameEncoding.Custom -> (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                    )
        }
    }

    override fun write(value: DataTrackFrameEncoding, buf: ByteBuffer) {
        // The trailing let makes this when an expression, so the compiler rejects it unless every
        // DataTrackFrameEncoding subtype has a branch.
        when(value) {
            is DataTrackFrameEncoding.Ros1 -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackFrameEncoding.Cdr -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackFrameEncoding.Protobuf -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackFrameEncoding.Flatbuffer -> {
                buf.putInt(4)
                Unit
            }
            is DataTrackFrameEncoding.Cbor -> {
                buf.putInt(5)
                Unit
            }
            is DataTrackFrameEncoding.Msgpack -> {
                buf.putInt(6)
                Unit
            }
            is DataTrackFrameEncoding.Json -> {
                buf.putInt(7)
                Unit
            }
            is DataTrackFrameEncoding.Other -> {
                buf.putInt(8)
                Unit
            }
            is DataTrackFrameEncoding.Custom -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { }
    }
}
