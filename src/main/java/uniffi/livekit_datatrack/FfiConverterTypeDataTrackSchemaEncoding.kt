/*
 * Converts DataTrackSchemaEncoding values to and from a byte buffer, using the same layout as the
 * frame encoding converter: a 4-byte integer tag, with a string after it only for Custom. read
 * decodes the tag, allocationSize sizes the output and write encodes, and the three must agree on
 * tag numbers and byte counts. The tags are this type's own: Protobuf is 1 here, not the 3 it has
 * among frame encodings.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

internal object FfiConverterTypeDataTrackSchemaEncoding: FfiConverterRustBuffer<DataTrackSchemaEncoding> {
    override fun read(buf: ByteBuffer): DataTrackSchemaEncoding {
        // Reads the tag before anything else; tag 4, for example, gives Ros2Msg after consuming
        // exactly 4 bytes.
        return when(buf.getInt()) {
            1 -> DataTrackSchemaEncoding.Protobuf
            2 -> DataTrackSchemaEncoding.Flatbuffer
            3 -> DataTrackSchemaEncoding.Ros1Msg
            4 -> DataTrackSchemaEncoding.Ros2Msg
            5 -> DataTrackSchemaEncoding.Ros2Idl
            6 -> DataTrackSchemaEncoding.OmgIdl
            7 -> DataTrackSchemaEncoding.JsonSchema
            8 -> DataTrackSchemaEncoding.Other
            // Tag 9 is the only case that reads a string, the custom schema name written after the
            // tag.
            9 -> DataTrackSchemaEncoding.Custom (
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackSchemaEncoding): ULong {
        // A custom value costs the 4-byte tag plus the string's own size, so the buffer fits both
        // writes in the Custom branch.
        return when(value) {
            is DataTrackSchemaEncoding.Protobuf -> 4UL
            is DataTrackSchemaEncoding.Flatbuffer -> 4UL
            is DataTrackSchemaEncoding.Ros1Msg -> 4UL
            is DataTrackSchemaEncoding.Ros2Msg -> 4UL
            is DataTrackSchemaEncoding.Ros2Idl -> 4UL
            is DataTrackSchemaEncoding.OmgIdl -> 4UL
            is DataTrackSchemaEncoding.JsonSchema -> 4UL
            is DataTrackSchemaEncoding.Other -> 4UL
            is DataTrackSchemaEncoding.Custom -> (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                    )
        }
    }

    override fun write(value: DataTrackSchemaEncoding, buf: ByteBuffer) {
        // Each branch writes the same number that read maps back to that variant, and the let
        // after the when forces a branch for every subtype.
        when(value) {
            is DataTrackSchemaEncoding.Protobuf -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackSchemaEncoding.Flatbuffer -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackSchemaEncoding.Ros1Msg -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackSchemaEncoding.Ros2Msg -> {
                buf.putInt(4)
                Unit
            }
            is DataTrackSchemaEncoding.Ros2Idl -> {
                buf.putInt(5)
                Unit
            }
            is DataTrackSchemaEncoding.OmgIdl -> {
                buf.putInt(6)
                Unit
            }
            is DataTrackSchemaEncoding.JsonSchema -> {
                buf.putInt(7)
                Unit
            }
            is DataTrackSchemaEncoding.Other -> {
                buf.putInt(8)
                Unit
            }
            is DataTrackSchemaEncoding.Custom -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { }
    }
}
