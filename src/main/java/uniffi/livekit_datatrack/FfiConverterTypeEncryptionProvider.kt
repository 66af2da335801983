package uniffi.livekit_datatrack

import java.nio.ByteBuffer

/**
 * Converts encryption providers to and from the handles passed across the FFI.
 */
public object FfiConverterTypeEncryptionProvider: FfiConverter<EncryptionProvider, Long> {
    internal val handleMap = UniffiHandleMap<EncryptionProvider>()

    /**
     * A native-backed object passes a cloned handle. Any other implementation is stored in
     * handleMap, and its map handle is passed instead.
     */
    override fun lower(value: EncryptionProvider): Long {
        if (value is EncryptionProviderImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    // Handles with the low bit clear wrap a native object; the others come from handleMap.
    override fun lift(value: Long): EncryptionProvider {
        return if (value and 1L == 0L) {
            EncryptionProviderImpl(UniffiWithHandle, value)
        } else {
            // Because lifting removes the entry, each map handle can be lifted only once.
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: EncryptionProvider) = 8UL

    override fun write(value: EncryptionProvider, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
