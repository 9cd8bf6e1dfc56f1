/*
 * Checks each way LoginActivity signs a user in, with UserInfoManager.user as the result: SMS
 * code, account and password, and WeChat. A QQ tap is checked to leave the user signed out. The
 * checks follow the screen's order of validation: the agreement checkbox before any request, then
 * empty fields, then the server's answer. Only a correct answer finishes the screen. Each test
 * destroys its controller at the end.
 */
package com.solvotra.qwapp.ui.user

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.a as WxChecksum
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun smsCodeSignsInAndTheMineTabShowsTheUser() {
        // MainActivity is opened on its mine tab first so that tab can be seen to show the user
        // after login.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.tab_mine).performClick()
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = screen.get()
        login.edit_phone.setText("13800000000")
        login.tv_getCode.performClick()
        // Asking for a code before the agreement is ticked is refused with a toast.
        assertEquals("请阅读并同意协议", toast())
        login.checkbox.isChecked = true
        login.tv_phoneLogin.performClick()
        assertEquals("请输入验证码", toast())
        login.tv_getCode.performClick()
        idleUntil("the countdown") { login.tv_getCode.text.endsWith("s可重新获取") }
        assertFalse(login.tv_getCode.isEnabled)
        // The real code is read from ShopServer.smsCode for type "4". The wrong code is chosen to
        // differ from it: "1111" when the code is "0000", otherwise "0000".
        val code = ShopServer.smsCode("4", "13800000000")
        login.edit_code.setText(if (code == "0000") "1111" else "0000")
        login.tv_phoneLogin.performClick()
        idleUntil("the server's message") { toast() == "验证码错误" }
        login.edit_code.setText(code)
        login.tv_phoneLogin.performClick()
        idleUntil("the login") { login.isFinishing }
        assertEquals("演示用户", UserInfoManager.user!!.other_name)
        // The mine tab's fragment is taken as the last fragment in MainActivity's fragment
        // manager.
        val mine = main.supportFragmentManager.fragments.last().requireView()
        idleUntil("the mine tab's user") { mine.findViewById<TextView>(R.id.tv_nickName).text == "演示用户" }
        screen.destroy()
    }

    @Test
    fun accountAndPasswordSignIn() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = screen.get()
        // The toggle switches the flipper to child 0, the account form.
        login.toggleBtn.performClick()
        assertEquals(0, login.viewFlipper.displayedChild)
        login.checkbox.isChecked = true
        login.tv_accountLogin.performClick()
        assertEquals("请输入账号/手机号", toast())
        login.edit_account.setText("demo")
        login.edit_password.setText("654321")
        login.tv_accountLogin.performClick()
        // A wrong password gets the server's error toast and leaves no user signed in.
        idleUntil("the server's message") { toast() == "账号或密码错误" }
        assertNull(UserInfoManager.user)
        login.edit_password.setText("123456")
        login.tv_accountLogin.performClick()
        idleUntil("the login") { login.isFinishing }
        assertEquals("13800000000", UserInfoManager.user!!.mobile_phone)
        screen.destroy()
    }

    @Test
    fun weChatLoginOfANewAccountSignsInAndQqAnswersNotSignedIn() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = screen.get()
        login.checkbox.isChecked = true
        // The QQ tap neither signs anyone in nor finishes the screen.
        login.iv_qqLogin.performClick()
        assertNull(UserInfoManager.user)
        assertFalse(login.isFinishing)
        // WeChat answers the auth request by starting <package>.wxapi.WXEntryActivity with its message
        val answer = Bundle()
        // A successful SendAuth.Resp with a code, the expected state and errCode 0 is written into
        // a bundle, as WeChat would send it.
        SendAuth.Resp().apply { code = "wx-auth-1"; state = "quwang_wechat_login"; errCode = 0 }.toBundle(answer)
        // The remaining extras name the WeChat package as sender. The checksum is WxChecksum.a
        // over the same empty content, sdk version value and package, which the entry screen
        // accepts.
        val intent = Intent().putExtras(answer).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", "").putExtra("_mmessage_sdkVersion", 0x28000000).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a("", 0x28000000, "com.tencent.mm")).putExtra("_wxapi_command_type", 1)
        // WXEntryActivity handles the response and finishes at once. The login screen then
        // finishes with the user the server creates for the new WeChat account.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        assertTrue(entry.isFinishing)
        idleUntil("the login") { login.isFinishing }
        assertEquals("微信用户", UserInfoManager.user!!.other_name)
        screen.destroy()
    }
}
