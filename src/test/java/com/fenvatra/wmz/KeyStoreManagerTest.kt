/*
 * For each KeyStoreType, writes a store into a memory stream and checks that the stream was
 * closed. It then loads the bytes back with the same type and passwords. It checks the key size,
 * that the certificate verifies with its own key and is self-signed, the subject fields, and the
 * validity span.
 */
package com.fenvatra.wmz

import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.interfaces.RSAPrivateKey
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyStoreManagerTest {
    @Test
    fun writesEachTypeThatLoadsBackWithKeyAndSelfSignedCertificate() {
        for (type in KeyStoreType.entries) {
            var closed = false
            // close only records the call, and the bytes stay readable afterwards.
            val out = object : ByteArrayOutputStream() {
                override fun close() { closed = true }
            }
            KeyStoreManager.createKeyStoreToStream(
                type, "storepass".toCharArray(), "mykey", "keypass".toCharArray(),
                "Test", "Fen, vatra", 3, outputStream = out
            )
            assertTrue(closed)

            val store = KeyStore.getInstance(type.typeName)
            store.load(out.toByteArray().inputStream(), "storepass".toCharArray())
            assertEquals(2048, (store.getKey("mykey", "keypass".toCharArray()) as RSAPrivateKey).modulus.bitLength())
            val cert = store.getCertificate("mykey") as X509Certificate
            cert.verify(cert.publicKey)
            assertEquals(cert.issuerX500Principal, cert.subjectX500Principal)
            val subject = cert.subjectX500Principal.name
            // The RFC 2253 name escapes the comma as "\,", which shows the whole organization
            // stayed one O attribute.
            assertTrue(subject, "CN=Test" in subject && "O=Fen\\, vatra" in subject)
            // Three years count as 3 × 365 days, which is 94,608,000,000 ms with leap days
            // ignored.
            assertEquals(3 * 365 * 86_400_000L, cert.notAfter.time - cert.notBefore.time)
        }
    }
}
