package com.fenvatra.wmz

import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date

import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object KeyStoreManager {
    init {
        // Registers BouncyCastle once per process, the first time this object is used. The "BKS"
        // lookup needs it, and the check avoids adding a second copy.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    // 生成密钥库并流式写入传入的 OutputStream，写完后关闭该流
    @Throws(Exception::class)
    fun createKeyStoreToStream(
        storeType: KeyStoreType,
        storePassword: CharArray,
        alias: String,
        keyPassword: CharArray,
        commonName: String,
        organization: String,
        validityYears: Int,
        keySize: Int = 2048,
        outputStream: OutputStream
    ) {
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyPairGenerator.initialize(keySize)
        val keyPair = keyPairGenerator.generateKeyPair()

        val certificate = generateSelfSignedCertificate(keyPair, commonName, organization, validityYears)
        // Dispatch is by typeName string. Any name other than JKS or BKS, such as PKCS12, comes
        // from the default providers.
        val keyStore: KeyStore = when (storeType.typeName) {
            "JKS" -> Security.getProvider("BC")?.let {
                KeyStore.getInstance("JKS", it)
            } ?: throw IllegalStateException("BouncyCastle 未注册，无法创建 JKS")
            "BKS" -> KeyStore.getInstance("BKS", "BC")
            else -> KeyStore.getInstance(storeType.typeName)
        }

        // A null stream creates an empty store. A KeyStore must be loaded before setKeyEntry will
        // accept entries.
        keyStore.load(null, storePassword)

        val certChain = arrayOf<Certificate>(certificate)
        // A private-key entry needs a certificate chain. Here that chain is the single self-signed
        // certificate, and the key is protected by keyPassword.
        keyStore.setKeyEntry(alias, keyPair.private, keyPassword, certChain)

        // 直接写入传入的流，不经过内存中转
        outputStream.use { stream ->
            keyStore.store(stream, storePassword)
        }
    }

    private fun generateSelfSignedCertificate(
        keyPair: KeyPair,
        commonName: String,
        organization: String,
        validityYears: Int
    ): X509Certificate {
        // Issuer and subject are the same name, which makes the certificate self-signed.
        val issuerAndSubject = X500NameBuilder().addRDN(BCStyle.CN, commonName).addRDN(BCStyle.O, organization).build()
        val serialNumber = BigInteger.valueOf(System.currentTimeMillis())

        val startDate = Date()
        // toLong keeps the product from overflowing Int, since one year alone is 31,536,000,000
        // ms. Years count as 365 days, so 10 years is 3,650 days.
        val endDate = Date(startDate.time + (validityYears.toLong() * 365 * 24 * 60 * 60 * 1000))

        val certBuilder = JcaX509v3CertificateBuilder(
            issuerAndSubject,
            serialNumber,
            startDate,
            endDate,
            issuerAndSubject,
            keyPair.public
        )

        val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
        val certHolder = certBuilder.build(signer)

        return JcaX509CertificateConverter().getCertificate(certHolder)
    }
}
