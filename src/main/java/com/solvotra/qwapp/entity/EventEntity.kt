package com.solvotra.qwapp.entity

/** key "AAAAAA": a WeChat login answered with code. */
data class EventEntity(val key: String, val code: String)
