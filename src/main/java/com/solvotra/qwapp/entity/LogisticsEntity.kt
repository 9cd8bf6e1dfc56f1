/*
 * Holds one logistics entry: its content text and time text.
 */
package com.solvotra.qwapp.entity

data class LogisticsEntity(
    val content: String,
    val time: String
)
