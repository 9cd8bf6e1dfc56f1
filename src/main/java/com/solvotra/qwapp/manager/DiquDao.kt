/*
 * Answers region lookups from assets/region.json, re-reading and parsing the whole file on every
 * call. Each public function fixes the region_type, and getCity and getCountry also restrict by
 * parent id.
 */
package com.solvotra.qwapp.manager

import android.content.Context
import com.solvotra.qwapp.entity.AreaBean
import org.json.JSONArray

/** The region list shipped in assets/region.json: provinces (type 1), their cities (2) and districts (3). */
object DiquDao {
    fun getProvince(context: Context): List<AreaBean> = regions(context, 1, null)

    fun getCity(context: Context, regionId: Int): List<AreaBean> = regions(context, 2, regionId)

    fun getCountry(context: Context, regionId: Int): List<AreaBean> = regions(context, 3, regionId)

    private fun regions(context: Context, type: Int, parentId: Int?): List<AreaBean> {
        val all = JSONArray(context.assets.open("region.json").bufferedReader().use { it.readText() })
        // E.g. getCity(ctx, 5) keeps type-2 entries whose parent_id is 5; getProvince passes no
        // parent, so every type-1 entry is kept.
        return (0 until all.length()).map { all.getJSONObject(it) }
            .filter { it.getInt("region_type") == type && (parentId == null || it.getInt("parent_id") == parentId) }
            .map { AreaBean(it.getInt("region_id"), it.getString("region_name")) }
    }
}
