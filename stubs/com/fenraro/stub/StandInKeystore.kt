/*
 * STAND-IN for the device's Android Keystore, which does not exist on the JVM: a JCA provider
 * named "AndroidKeyStore" that keeps its keys in memory for this process, so that
 * EncryptedSessionStore (androidx.security MasterKey + Tink) runs under Robolectric. AES keys
 * only, as MasterKey asks for them; the keys are ordinary software keys.
 */
package com.fenraro.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object StandInKeystore {
    /**
     * Held only in memory for this process, whereas Android Keystore keeps keys on the device
     * across restarts.
     */
    private val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

    /** Registers the provider in place of any earlier one (each test sandbox brings its own classes). */
    fun install() {
        Security.removeProvider(NAME)
        Security.insertProviderAt(KeystoreProvider(), 1)
    }

    private const val NAME = "AndroidKeyStore"

    private class KeystoreProvider : Provider(NAME, 1.0, "in-memory stand-in for the Android Keystore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGeneratorSpi()
            })
        }
    }

    private class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call rather than when the key was made, unlike Android Keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
    }

    private class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec)
            // Reads only the spec's alias and size, ignoring purposes, block modes and other
            // limits Android Keystore enforces; the result is a plain SunJCE key whose getEncoded
            // gives its bytes, unlike a Keystore key.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(s.keySize.takeIf { it > 0 } ?: 256) }.generateKey()
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
