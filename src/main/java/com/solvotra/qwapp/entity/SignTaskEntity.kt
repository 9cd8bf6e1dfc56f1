package com.solvotra.qwapp.entity

/**
 *
 * @param channel_show Int
 * @param novice_task_list NoviceTaskList
 * @param today_task_list Any
 * @constructor
 */
data class SignTaskEntity(
    val channel_show: Int,
    val novice_task_list: NoviceTaskList,
    val today_task_list: Any
) {

    /**
     *
     * @property bind_mobile Bind
     * @property user_base_info Bind
     * @constructor
     */
    data class NoviceTaskList(
        val bind_mobile: Bind,
        val user_base_info: Bind
    )

    /**
     *
     * @property add_points String
     * @property finish_percentage Int
     * @property task_name String
     * @constructor
     */
    data class Bind(
        val add_points: String,
        val finish_percentage: Int,
        val task_name: String
    )
}
