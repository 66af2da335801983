/*
 * Mirrors the data track vtable for a remote participant registry delegate: a JNA structure of
 * five nullable callback pointers, with free and clone first and then the three registry queries.
 * Native code reads the fields by position, so the FieldOrder list and the constructor order must
 * stay in step with the native struct.
 */
package io.livekit.uniffi

import com.sun.jna.Structure

/**
 * Native vtable holding the callbacks of a RemoteParticipantRegistryDelegate.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "remoteClientProtocol", "remoteCapabilities", "remoteIdentities")
open class UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var remoteClientProtocol: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0? = null,
    @JvmField var remoteCapabilities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1? = null,
    @JvmField var remoteIdentities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2? = null
) : Structure() {
    /**
     * Overwrites this instance's five callback fields with those of other, sharing the same
     * callback objects rather than duplicating them; nothing is synced into native memory here.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        remoteClientProtocol = other.remoteClientProtocol
        remoteCapabilities = other.remoteCapabilities
        remoteIdentities = other.remoteIdentities
    }

    /**
     * Has the same layout, marked Structure.ByValue so that JNA passes and returns the whole
     * struct by value instead of by reference.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        remoteClientProtocol: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0? = null,
        remoteCapabilities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1? = null,
        remoteIdentities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2? = null
    ) : UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(
        uniffiFree,
        uniffiClone,
        remoteClientProtocol,
        remoteCapabilities,
        remoteIdentities
    ), Structure.ByValue
}
