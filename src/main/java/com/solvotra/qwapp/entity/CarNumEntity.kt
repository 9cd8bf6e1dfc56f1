/*
 * Cart count that addCart returns, as a string, not a number.
 */
package com.solvotra.qwapp.entity

data class CarNumEntity(val car_num: String)
