/*
 * Drives the settings screen under Robolectric. Each test calls signIn, builds a fresh
 * SettingActivity, clicks rows and checks the effect: the intent a row starts, the stored push
 * preference, the clipboard, or the server's state through ShopServer.table and api. The logout
 * and account-deletion tests confirm the newest alert dialog and then wait until the screen
 * finishes.
 */
package com.solvotra.qwapp.ui.user

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.TextView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp._app
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import kotlinx.android.synthetic.main.activity_setting.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class SettingActivityTest : AppTest() {
    /**
     * Clicks the newest alert dialog's positive button, so it must follow the click that opens the
     * dialog to be confirmed.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun pushToggleIsKeptAndThePagesOpen() {
        signIn()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The starting state is read rather than assumed, so the test holds whichever way the
        // switch starts.
        val on = setting.switch1.isChecked
        setting.switch1.performClick()
        // The old state is passed as the default, so a missing key reads as unchanged and fails
        // the check.
        assertEquals(!on, PreferenceManager.getDefaultSharedPreferences(_app).getBoolean("com.solvotra.qwapp.Constant_isOffPushGoods", on))
        // A newly set-up activity must read the flipped state back.
        assertEquals(!on, Robolectric.buildActivity(SettingActivity::class.java).setup().get().switch1.isChecked)
        // Web rows map to the type string they send under the 123123 extra. The user and address
        // rows map to the class they start.
        val rows = mapOf(R.id.tv_protocol to "legal", R.id.tv_userProtocol to "user_agreement", R.id.tv_privateProtocol to "privacy_policy",
            R.id.tv_info_collect_table to "user_info_collect_table", R.id.tv_qx_info to "permission_description",
            R.id.tv_sdk_gxinfo to "sdk_shared_information", R.id.tv_icp to "icp_string", R.id.tv_about to "about_us",
            R.id.tv_user to UserInfoActivity::class.java.name, R.id.tv_address to AddressActivity::class.java.name)
        for ((id, page) in rows) {
            setting.findViewById<TextView>(id).performClick()
            val intent = nextStarted(setting)
            // Rows without the 123123 extra fall back to the started class name, so one map covers
            // both kinds.
            assertEquals(page, intent.getStringExtra("123123") ?: intent.component!!.className)
            // Each intent is then launched to show that the page sets up without finishing. The
            // cast is unchecked because the class comes from a name.
            @Suppress("UNCHECKED_CAST")
            val opened = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            assertFalse(opened.isFinishing)
        }
    }

    @Test
    fun versionTapCopiesTheAgentButNotTheSession() {
        signIn()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.tv_version.performClick()
        val clip = (setting.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertFalse(clip.contains(UserInfoManager.token!!.token))
        // The agent string must start with the platform prefix and must not carry the signed-in
        // token.
        assertTrue(clip.startsWith("App_Agent:platform=android"))
    }

    @Test
    fun passwordChangeIsSavedAndLogoutClearsTheUser() {
        signIn()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.tv_user.performClick()
        val info = Robolectric.buildActivity(UserInfoActivity::class.java, nextStarted(setting)).setup().get()
        idleUntil("the user's data") { info.findViewById<TextView>(R.id.tv_nickName).text == "演示用户" }
        info.findViewById<TextView>(R.id.tv_modify).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit_password).setText("abc888")
        dialog.findViewById<TextView>(R.id.tv_confirm).performClick()
        // The dialog closing is the only sign the test waits for that the new password was saved.
        idleUntil("the password saved") { !dialog.isShowing }

        setting.tv_exit.performClick()
        confirm()
        idleUntil("the logout") { setting.isFinishing }
        assertNull(UserInfoManager.user)
        // A 401 from getUserInfo shows the session has ended on the server, not only been cleared
        // in memory.
        assertEquals("401", api("getUserInfo")["code"].asString)
    }

    @Test
    fun deletingTheAccountClearsTheUser() {
        signIn()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.tv_destroy.performClick()
        confirm()
        idleUntil("the account deleted") { setting.isFinishing }
        assertNull(UserInfoManager.user)
        assertEquals("401", api("getUserInfo")["code"].asString)
        assertTrue(ShopServer.table("users").none { it.asJsonObject["user_name"].asString == "demo" })
    }
}
