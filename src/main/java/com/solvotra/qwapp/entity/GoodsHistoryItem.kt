/*
 * One row of BrowserHistoryDb; createTime decides its place in the list.
 */
package com.solvotra.qwapp.entity

class GoodsHistoryItem {
    var id: String? = null
    var price: String? = null
    var name: String? = null
    var img: String? = null
    var createTime: Long = 0
}
