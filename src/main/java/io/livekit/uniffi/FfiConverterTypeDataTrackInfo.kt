/*
 * Serializes DataTrackInfo field by field: sid, name, the E2EE flag, then the optional schema id
 * and optional frame encoding, each through its own converter. read, write and allocationSize must
 * walk the same fields in the same order, or decoded values shift.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackInfo: FfiConverterRustBuffer<DataTrackInfo> {
    override fun read(buf: ByteBuffer): DataTrackInfo {
        // Constructor arguments are positional, so sid and name, both strings, would silently swap
        // if these two reads were reordered.
        return DataTrackInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
            FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )
    }

    /**
     * The size is the plain sum of the five fields' encoded sizes, with nothing added around them.
     */
    override fun allocationSize(value: DataTrackInfo) = (
            FfiConverterString.allocationSize(value.sid) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterBoolean.allocationSize(value.usesE2ee) +
            FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.schema) +
            FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.frameEncoding)
    )

    override fun write(value: DataTrackInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.sid, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterBoolean.write(value.usesE2ee, buf)
            FfiConverterOptionalTypeDataTrackSchemaId.write(value.schema, buf)
            FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.frameEncoding, buf)
    }
}
