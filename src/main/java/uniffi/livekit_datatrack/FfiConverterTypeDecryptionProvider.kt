package uniffi.livekit_datatrack

import java.nio.ByteBuffer

/**
 * Converts decryption providers to and from the handles passed across the FFI.
 */
public object FfiConverterTypeDecryptionProvider: FfiConverter<DecryptionProvider, Long> {
    internal val handleMap = UniffiHandleMap<DecryptionProvider>()

    /**
     * A native-backed object passes a cloned handle. Any other implementation is stored in
     * handleMap, and its map handle is passed instead.
     */
    override fun lower(value: DecryptionProvider): Long {
        if (value is DecryptionProviderImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    // Handles with the low bit clear wrap a native object; the others come from handleMap.
    override fun lift(value: Long): DecryptionProvider {
        return if (value and 1L == 0L) {
            DecryptionProviderImpl(UniffiWithHandle, value)
        } else {
            // Because lifting removes the entry, each map handle can be lifted only once.
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: DecryptionProvider) = 8UL

    override fun write(value: DecryptionProvider, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
