/*
 * Converts a DataTrackSchemaId, a name string plus a schema encoding, to and from bytes; the
 * encoding's converter comes from the uniffi.livekit_datatrack package, not this one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.FfiConverterTypeDataTrackSchemaEncoding

object FfiConverterTypeDataTrackSchemaId: FfiConverterRustBuffer<DataTrackSchemaId> {
    override fun read(buf: ByteBuffer): DataTrackSchemaId {
        return DataTrackSchemaId(
            FfiConverterString.read(buf),
            FfiConverterTypeDataTrackSchemaEncoding.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackSchemaId) = (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterTypeDataTrackSchemaEncoding.allocationSize(value.encoding)
    )

    /**
     * The name goes first and the encoding second, the order read expects.
     */
    override fun write(value: DataTrackSchemaId, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterTypeDataTrackSchemaEncoding.write(value.encoding, buf)
    }
}
