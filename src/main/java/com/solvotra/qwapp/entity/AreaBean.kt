/*
 * One region entry as DiquDao builds it: id and display name.
 */
package com.solvotra.qwapp.entity

data class AreaBean(val region_id: Int, val region_name: String)
