/*
 * Checks the address list AddressActivity and its form AddressAppendActivity against the server's
 * addresses table: adding, editing, making default, deleting, and picking an address for
 * OrderConfirmActivity. list() signs in and waits for the user's two addresses. save() submits a
 * form, waits for it to finish and for the list to settle, then hands the form's result back to
 * the list. Because the test delivers that result itself, every list reload checked afterwards
 * follows from it.
 */
package com.solvotra.qwapp.ui.user

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.AddressEntity
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.order.OrderConfirmActivity
import kotlinx.android.synthetic.main.activity_address.*
import kotlinx.android.synthetic.main.activity_address_append.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AddressActivityTest : AppTest() {
    private fun list(): AddressActivity {
        signIn()
        val list = Robolectric.buildActivity(AddressActivity::class.java).setup().get()
        // The signed-in user starts with two addresses, and each test below relies on that count.
        runUntil("the addresses") { list.adapter.itemCount == 2 }
        return list
    }

    /**
     * Both helpers read row i of the list. isDefault counts a visible tv_default as the default
     * mark.
     */
    private fun name(list: AddressActivity, i: Int) = list.recyclerView.row(i).findViewById<TextView>(R.id.tv_name).text.toString()
    private fun isDefault(list: AddressActivity, i: Int) = list.recyclerView.row(i).findViewById<View>(R.id.tv_default).visibility == View.VISIBLE
    /**
     * Holds every row of the server's table, other owners' included, which is why the delete test
     * filters by owner "1".
     */
    private fun rows(): List<JsonObject> = ShopServer.table("addresses").map { it.asJsonObject }

    /** Saves the form of an address screen the list opened, and hands its result back to the list. */
    private fun save(list: AddressActivity, append: AddressAppendActivity, view: Int = R.id.tv_confirm) {
        append.findViewById<View>(view).performClick()
        // Deleting asks for confirmation first, so the positive button is clicked before waiting
        // for the form to finish.
        if (view == R.id.tv_del) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the address saved") { append.isFinishing }
        // The list must be at rest before the result is delivered, so the reload checked
        // afterwards is the one the result causes.
        runUntil("the list at rest") { list.smartRefreshLayout.state == RefreshState.None }
        shadowOf(list).receiveResult(append.intent, shadowOf(append).resultCode, shadowOf(append).resultIntent)
    }

    @Test
    fun addingPicksTheRegionAndStoresTheAddress() {
        val list = list()
        list.tv_add.performClick()
        val append = Robolectric.buildActivity(AddressAppendActivity::class.java, nextStarted(list)).setup().get()
        // Validation runs in a fixed order: an empty consignee is reported before the missing
        // region.
        append.tv_confirm.performClick()
        assertEquals("请输入收货人", ShadowToast.getTextOfLatestToast())
        append.edit_name.setText("王五")
        append.edit_phone.setText("13600000000")
        append.tv_confirm.performClick()
        assertEquals("请选择省市区", ShadowToast.getTextOfLatestToast())
        append.tv_address.performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog().listView
        // Picks entries 0, 0 and 1 of the three region lists in turn. The shown names and the
        // stored codes 1, 101 and 10102 below must both match that path.
        for (i in listOf(0, 0, 1)) picker.adapter.getView(i, null, picker).performClick()
        assertEquals("江苏省 南京市 鼓楼区", append.tv_address.text.toString())
        append.edit_address.setText("中山路2号")
        append.tv_default.performClick()
        save(list, append)
        // The form returns the saved address as a serializable AddressEntity under "data".
        val added = shadowOf(append).resultIntent.getSerializableExtra("data") as AddressEntity
        assertEquals("王五", added.consignee)
        // The new default address is listed first and is the only row marked default.
        runUntil("the new list") { list.adapter.itemCount == 3 }
        assertEquals("王五", name(list, 0))
        assertTrue(isDefault(list, 0) && !isDefault(list, 1))
        val row = rows().single { it["consignee"].asString == "王五" }
        // The stored row keeps the region as codes and is_default as "1".
        assertEquals(listOf("1", "101", "10102", "中山路2号", "1"), listOf("province", "city", "district", "address", "is_default").map { row[it].asString })
    }

    @Test
    fun editingSavesAndMakesDefaultAndDeletingRemoves() {
        val list = list()
        // Row 1 is the non-default address. Making it default moves it to the top of the list.
        list.recyclerView.row(1).performClick()
        val edit = Robolectric.buildActivity(AddressAppendActivity::class.java, nextStarted(list)).setup().get()
        assertEquals("李四", edit.edit_name.text.toString())
        assertEquals("文三路88号", edit.edit_address.text.toString())
        edit.edit_address.setText("文三路99号")
        edit.tv_default.performClick()
        save(list, edit)
        runUntil("the new default first") { name(list, 0) == "李四" }
        assertTrue(isDefault(list, 0) && !isDefault(list, 1))
        assertEquals("文三路99号", rows().single { it["consignee"].asString == "李四" }["address"].asString)

        // After the edit, row 1 is the former default, so deleting it leaves only the edited
        // address for owner 1.
        list.recyclerView.row(1).performClick()
        val delete = Robolectric.buildActivity(AddressAppendActivity::class.java, nextStarted(list)).setup().get()
        save(list, delete, R.id.tv_del)
        runUntil("the shorter list") { list.adapter.itemCount == 1 }
        assertEquals(listOf("李四"), rows().filter { it["owner"].asString == "1" }.map { it["consignee"].asString })
    }

    @Test
    fun pickedFromOrderConfirmTheAddressIsUsed() {
        signIn()
        val confirm = Robolectric.buildActivity(OrderConfirmActivity::class.java).setup().get()
        val shown = { confirm.findViewById<TextView>(R.id.tv_name).text.toString() }
        idleUntil("the default address") { shown() == "张三" }
        confirm.findViewById<View>(R.id.layout_address).performClick()
        val intent = nextStarted(confirm)
        // Opened from the confirm screen, the list is started with 1 under "ASDA". Tapping a row
        // then finishes it with RESULT_OK instead of opening the form.
        assertEquals(1, intent.getIntExtra("ASDA", 0))
        val pick = Robolectric.buildActivity(AddressActivity::class.java, intent).setup().get()
        runUntil("the addresses") { pick.adapter.itemCount == 2 }
        pick.recyclerView.row(1).performClick()
        assertTrue(pick.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        // The picked address's result intent is handed back to the confirm screen, which then
        // shows that address.
        shadowOf(confirm).receiveResult(intent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        idleUntil("the picked address") { shown() == "李四" }
        assertTrue(confirm.findViewById<TextView>(R.id.tv_address).text.contains("文三路88号"))
    }
}
