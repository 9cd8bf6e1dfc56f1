/*
 * Drives a three-step province, city and district picker inside one AlertDialog, reusing a single
 * adapter whose rows are swapped at each step. The mode field records the current level, and each
 * row click either stores the choice and loads the next level from DiquDao or finishes the pick. A
 * finished pick reports all six values to the AddressCallBack and dismisses the dialog. showSelect
 * builds the dialog lazily on first use and resets it to the province list on every call.
 */
package com.solvotra.qwapp.widget.dialog

import android.app.Activity
import android.app.AlertDialog
import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.AreaBean
import com.solvotra.qwapp.manager.DiquDao
import com.zhusx.core.adapter._BaseAdapter
import com.zhusx.core.utils._Views

/**
 * 标题：AddressSelectDialog
 */
class AddressSelectDialog(val activity: Activity) {

    private var mSelectAreaDialog: AlertDialog? = null
    private var adapter: _BaseAdapter<AreaBean>? = null

    private var provinceId = 0
    private var cityId = 0
    /**
     * Stays -1 until a pick completes, and becomes 0 when the chosen city has no districts.
     */
    private var districtId: Int = -1;
    private var provinceName: String? = null
    private var cityName: String? = null
    private var districtName: String? = null
    /**
     * Current level: 1 province, 2 city, 3 district; it is reset to 1 by showSelect and after each
     * finished pick.
     */
    private var mode = 0

    fun showSelect() {
        // The dialog and adapter are created only once, so later calls reuse the same instances
        // the click handler refers to.
        if (mSelectAreaDialog == null) {
            adapter = object : _BaseAdapter<AreaBean>(R.layout.lib_list_item_1) {
                override fun bindViewHolder(holder: ViewHolder, position: Int, bean: AreaBean) {
                    holder.getView<TextView>(android.R.id.text1).text = bean.region_name
                    holder.rootView.setOnClickListener {
                        if (mode == 1) {
                            mSelectAreaDialog!!.setTitle("请选择城市")
                            adapter!!._setItemToUpdate(DiquDao.getCity(activity, bean.region_id))
                            provinceId = bean.region_id
                            provinceName = bean.region_name
                            mode = 2
                        } else if (mode == 2) {
                            val region = DiquDao.getCountry(activity, bean.region_id)
                            cityId = bean.region_id
                            cityName = bean.region_name
                            // A city with no district entries ends the pick here. For example,
                            // choosing city X reports (provinceId, provinceName, X's id, X's name,
                            // 0, X's name).
                            if (region.isNotEmpty()) {
                                mSelectAreaDialog!!.setTitle("请选择区域")
                                adapter!!._setItemToUpdate(region)
                                mode = 3
                            } else {
                                districtId = 0
                                districtName = bean.region_name
                                mode = 1
                                // The names are non-null here because earlier steps assigned them
                                // before mode advanced; with no listener set, the dialog still
                                // closes.
                                listener?.select(provinceId, provinceName!!, cityId, cityName!!, districtId, districtName!!)
                                mSelectAreaDialog!!.dismiss()
                            }
                        } else {
                            // Mode 3: choosing a district completes the selection.
                            districtId = bean.region_id
                            districtName = bean.region_name
                            mode = 1
                            listener?.select(provinceId, provinceName!!, cityId, cityName!!, districtId, districtName!!)
                            mSelectAreaDialog!!.dismiss()
                        }
                    }
                }
            }
            // A null click listener leaves row clicks to the handlers bound in bindViewHolder.
            mSelectAreaDialog = AlertDialog.Builder(activity).setAdapter(adapter, null).create()
        }

        adapter?._setItemToUpdate(DiquDao.getProvince(activity))
        mode = 1
        mSelectAreaDialog!!.setTitle("请选择省份")
        mSelectAreaDialog!!.show()
        val params = mSelectAreaDialog!!.window!!.attributes
        // The window height is set to the value _Views.getWidth returns for the activity, and it
        // is written back after show().
        params.height = _Views.getWidth(activity)
        mSelectAreaDialog!!.window!!.attributes = params
    }

    private var listener: AddressCallBack? = null

    fun setListener(listener: AddressCallBack) {
        this.listener = listener
    }

    interface AddressCallBack {
        fun select(provinceId: Int, provinceName: String, cityId: Int, cityName: String, districtId: Int, districtName: String)
    }

}
