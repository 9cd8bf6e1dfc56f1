/*
 * Response of getCategory: the category id, its navigation tabs and titled blocks of image items.
 */
package com.solvotra.qwapp.entity

data class CategoryHomeEntity(val cat_id: String, val nav: List<Item>, val cat: List<Cat>) {
    data class Item(val id: String, val name: String)
    /** type "cat" is a grid of images. */
    data class Cat(val title: String, val type: String, val list: List<ImgItem>)
    data class ImgItem(val id: String, val name: String, val img: String, val c1: String?, val c2: String?)
}
