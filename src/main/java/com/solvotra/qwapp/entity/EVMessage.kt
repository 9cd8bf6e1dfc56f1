package com.solvotra.qwapp.entity

/** The comment photos handed to CommentPhotoViewActivity. */
data class EVMessage(
    val message: String,
    val imgs: MutableList<String>,
    val comments: MutableList<CommentListEntity.Comment>,
    val indexArray: MutableList<Int>
)
