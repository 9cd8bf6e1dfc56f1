/*
 * Carries one page of comments, a total comment count kept as a String, and page_total, which
 * drives the next-page check.
 */
package com.solvotra.qwapp.entity

import com.zhusx.core.interfaces.IPageData

data class CommentListEntity(
    val comment_list: List<Comment>,
    val comment_total_count: String,
    val page_total: Int
) : IPageData<CommentListEntity.Comment> {

    override fun getListData(): List<Comment> {
        return comment_list
    }

    /**
     * Relies on the caller's page number, since this entity stores no current page; page 1 of 1
     * returns false.
     */
    override fun hasNextPage(page: Int): Boolean {
        return page_total > page
    }

    data class Comment(
        val avatar: String,
        val comment_img_list: List<String>,
        val comment_original_img: List<String>,
        val content: String,
        val goods_attr: String,
        val id: String,
        val replay: String,
        val user_name: String,
        val video: String,
        val video_msk: String,
        val vip: String
    )
}
