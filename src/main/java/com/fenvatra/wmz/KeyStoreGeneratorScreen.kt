/*
 * Renders a scrollable form whose field values are held in state local to the composable, with one
 * chip per KeyStoreType to pick the store type. Pressing the button checks the text fields, puts
 * the first failing message into error state, and shows it under the button. Only when no check
 * fails does it build a KeyStoreConfig and pass it to the caller. FormField gives every text input
 * the same single-line, full-width look and can mask what is typed.
 */
package com.fenvatra.wmz

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// 秘钥库生成表单：所有字段填写完整、有效期为正整数年时，才把配置交给 onGenerate
@Composable
fun KeyStoreGeneratorScreen(onGenerate: (KeyStoreConfig) -> Unit) {
    // These values are held with remember, so they survive recomposition but start over if the
    // activity is recreated.
    var storeType by remember { mutableStateOf(KeyStoreType.BKS) }
    var storePassword by remember { mutableStateOf("") }
    var alias by remember { mutableStateOf("") }
    var keyPassword by remember { mutableStateOf("") }
    var commonName by remember { mutableStateOf("") }
    var organization by remember { mutableStateOf("") }
    // Kept as raw text and parsed only on click, so input such as "十" can be typed and is rejected
    // later.
    var validityYears by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("秘钥库类型")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when its entry equals storeType, and a click replaces storeType,
            // so exactly one chip is selected.
            KeyStoreType.entries.forEach { type ->
                FilterChip(storeType == type, { storeType = type }, { Text(type.typeName) })
            }
        }
        FormField("秘钥库密码", storePassword, password = true) { storePassword = it }
        FormField("别名", alias) { alias = it }
        FormField("秘钥密码", keyPassword, password = true) { keyPassword = it }
        FormField("通用名称 (CN)", commonName) { commonName = it }
        FormField("组织 (O)", organization) { organization = it }
        // The number keyboard is only a hint, so the field still accepts any text.
        FormField("有效期（年）", validityYears, KeyboardOptions(keyboardType = KeyboardType.Number)) { validityYears = it }
        Button(onClick = {
            val years = validityYears.toIntOrNull()
            error = when {
                // This check runs first, so blank alias with years "0" reports missing fields.
                // isBlank also rejects fields that hold only spaces.
                listOf(storePassword, alias, keyPassword, commonName, organization).any { it.isBlank() } -> "请填写所有字段"
                // "3" gives 3 and passes. "0" and "-2" fail the sign test. "abc", "" and a value
                // too large for Int give null and fail.
                years == null || years <= 0 -> "有效期必须是大于 0 的整数年"
                else -> null
            }
            if (error == null) {
                // years is non-null and positive here, because error stays null only when the
                // validity branch did not match.
                onGenerate(KeyStoreConfig(storeType, storePassword, alias, keyPassword, commonName, organization, years!!))
            }
        }, Modifier.fillMaxWidth()) { Text("生成并保存秘钥库") }
        // The message stays until the next click, since editing a field does not reset error.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * keyboardOptions is the third parameter, so callers can pass it by position, while password has
 * to be named.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    password: Boolean = false,
    onValueChange: (String) -> Unit
) {
    // The password transformation only changes what is shown, and onValueChange still receives the
    // typed text.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None
    )
}
