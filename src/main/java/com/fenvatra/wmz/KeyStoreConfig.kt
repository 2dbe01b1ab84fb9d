package com.fenvatra.wmz

/**
 * Passwords stay Strings here and become char arrays only at export. keySize defaults to 2048, the
 * same as createKeyStoreToStream.
 */
data class KeyStoreConfig(
    val storeType: KeyStoreType,
    val storePassword: String,
    val alias: String,
    val keyPassword: String,
    val commonName: String,
    val organization: String,
    val validityYears: Int,
    val keySize: Int = 2048
) : java.io.Serializable
