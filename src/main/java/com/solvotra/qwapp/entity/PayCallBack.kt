/*
 * Carries only whether a payment succeeded.
 */
package com.solvotra.qwapp.entity

data class PayCallBack(val isSuccess: Boolean)
