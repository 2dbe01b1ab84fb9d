package com.fenvatra.wmz

/**
 * typeName is what KeyStoreManager matches on. defaultExtension builds the suggested file name.
 */
enum class KeyStoreType(val typeName: String, val provider: String?, val defaultExtension: String) {
    /**
     * BKS is resolved only through the BouncyCastle ("BC") provider.
     */
    BKS("BKS", "BC", "bks"),
    // PFX 在 Java 生态中通常指代 PKCS#12
    PKCS12("PKCS12", null, "p12"),
}
