/*
 * Drives MainActivity under Robolectric through the Compose form. It plays the system save dialog
 * by returning a result for the activity the app started, then checks the toasts and the written
 * file. submit fills every field by label and presses the button. answerSaveDialog replies with OK
 * and a URI, or with CANCELED. awaitToast runs the main looper until a toast with the given prefix
 * shows.
 */
package com.fenvatra.wmz

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each node is scrolled into view before the action because the form scrolls. Text replacement
     * overwrites values from an earlier submit.
     */
    private fun submit(type: KeyStoreType, alias: String = "mykey", years: String = "5") {
        rule.onNodeWithText(type.typeName).performScrollTo().performClick()
        listOf("秘钥库密码" to "storepass", "别名" to alias, "秘钥密码" to "keypass",
            "通用名称 (CN)" to "Test", "组织 (O)" to "Fenvatra", "有效期（年）" to years)
            .forEach { (label, text) -> rule.onNodeWithText(label).performScrollTo().performTextReplacement(text) }
        rule.onNodeWithText("生成并保存秘钥库").performScrollTo().performClick()
    }

    // Answers the save dialog the activity opened and returns the request it made.
    private fun answerSaveDialog(uri: Uri?): Intent {
        // Takes the next start recorded by the shadow, which is null when no activity was started.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // A null uri sends RESULT_CANCELED with an Intent that carries no data.
        shadowOf(rule.activity).receiveResult(
            request.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri)
        )
        return request.intent
    }

    /**
     * Idling the main looper on each poll lets posted work, such as showing the toast, run before
     * the check.
     */
    private fun awaitToast(prefix: String) = rule.waitUntil(20_000) {
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true
    }

    @Test
    fun savesEachTypeWhereTheUserPicks() {
        for (type in KeyStoreType.entries) {
            val file = File(tmp.root, type.name)
            submit(type)
            // The activity is recreated before the reply, so the save result must still reach the
            // new instance.
            rule.activityRule.scenario.recreate()
            val request = answerSaveDialog(Uri.fromFile(file))
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
            // The suggested file name takes its extension from the chosen type.
            assertEquals("my_keystore.${type.defaultExtension}", request.getStringExtra(Intent.EXTRA_TITLE))
            awaitToast("保存成功！文件已导出到外部存储")
            val store = KeyStore.getInstance(type.typeName)
            store.load(file.readBytes().inputStream(), "storepass".toCharArray())
            assertTrue(store.isKeyEntry("mykey"))
        }
    }

    @Test
    fun cancelWritesNothingAndAFailedWriteIsReported() {
        submit(KeyStoreType.PKCS12)
        answerSaveDialog(null)
        assertEquals("已取消保存", ShadowToast.getTextOfLatestToast())
        // The temporary folder is still empty, so nothing was written on cancel.
        assertEquals(0, tmp.root.list()!!.size)

        submit(KeyStoreType.PKCS12)
        // The parent directory "missing" does not exist, so the write fails and a failure toast is
        // expected.
        answerSaveDialog(Uri.fromFile(File(tmp.root, "missing/dir.p12")))
        awaitToast("导出失败: ")
    }

    @Test
    fun anEmptyFieldOrAValidityThatIsNoNumberHandsNothingOn() {
        submit(KeyStoreType.BKS, alias = "")
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        // toIntOrNull does not parse "十", so validation fails and no save dialog is started.
        submit(KeyStoreType.BKS, years = "十")
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
    }
}
