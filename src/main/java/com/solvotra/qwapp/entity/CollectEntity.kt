package com.solvotra.qwapp.entity

/** status 1: the goods is now collected. */
data class CollectEntity(val status: Int)
