/*
 * Checks the profile screen against the server. Once the data loads, sex, birthday and nickname
 * are edited through their dialogs, and the users table is read back after each edit. The second
 * test signs in as test and binds a phone using the SMS code the server issued. It then checks row
 * 1 of users.
 */
package com.solvotra.qwapp.ui.user

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class UserInfoActivityTest : AppTest() {
    @Test
    fun showsTheServersDataAndSavesEdits() {
        signIn()
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        val text = { id: Int -> info.findViewById<TextView>(id).text.toString() }
        idleUntil("the user's data") { text(R.id.tv_nickName) == "演示用户" }
        assertEquals(listOf("13800000000", "男", "1990-5-1"), listOf(text(R.id.tv_phone), text(R.id.tv_sex), text(R.id.tv_birthday)))
        // Re-reads row 0 on each call, so each check sees the value saved by then.
        val user = { ShopServer.table("users")[0].asJsonObject }

        info.findViewById<TextView>(R.id.tv_sex).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        idleUntil("the new sex") { text(R.id.tv_sex) == "女" }
        assertEquals("2", user()["sex"].asString)

        info.findViewById<TextView>(R.id.tv_birthday).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2000, 0, 2) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the new birthday") { text(R.id.tv_birthday) == "2000-1-2" }
        assertEquals("2000-1-2", user()["birthday"].asString)

        info.findViewById<TextView>(R.id.tv_nickName).performClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.edit_message).setText("新昵称")
        input.findViewById<TextView>(R.id.tv_confirm).performClick()
        idleUntil("the new nickname") { text(R.id.tv_nickName) == "新昵称" }
        assertEquals("新昵称", user()["other_name"].asString)
    }

    @Test
    fun aUserWithoutAPhoneBindsOneOnThePhoneRow() {
        signIn("test")
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        val phone = info.findViewById<TextView>(R.id.tv_phone)
        // The wait is on the phone row's click listener rather than on its text, since clicking
        // needs the listener.
        idleUntil("the user's data") { phone.hasOnClickListeners() }
        phone.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit_phone).setText("13700000001")
        dialog.findViewById<TextView>(R.id.tv_getCode).performClick()
        // smsCode is null until the server has issued a code for key 5 and this number. That same
        // code is then typed in.
        idleUntil("the code") { ShopServer.smsCode("5", "13700000001") != null }
        dialog.findViewById<EditText>(R.id.edit_code).setText(ShopServer.smsCode("5", "13700000001"))
        dialog.findViewById<TextView>(R.id.tv_submit).performClick()
        runUntil("the bound phone") { phone.text.toString() == "13700000001" }
        assertEquals("13700000001", ShopServer.table("users")[1].asJsonObject["mobile_phone"].asString)
    }
}
