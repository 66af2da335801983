/*
 * Encodes DataTrackOptions as its name string followed by an optional schema id and an optional
 * frame encoding, with read, write and allocationSize all walking those three fields in one fixed
 * order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackOptions: FfiConverterRustBuffer<DataTrackOptions> {
    override fun read(buf: ByteBuffer): DataTrackOptions {
        return DataTrackOptions(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
            FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )
    }

    /**
     * The three field sizes summed; this must match what write emits, or the buffer will be too
     * short or left with unused bytes.
     */
    override fun allocationSize(value: DataTrackOptions) = (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.schema) +
            FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.frameEncoding)
    )

    override fun write(value: DataTrackOptions, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterOptionalTypeDataTrackSchemaId.write(value.schema, buf)
            FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.frameEncoding, buf)
    }
}
