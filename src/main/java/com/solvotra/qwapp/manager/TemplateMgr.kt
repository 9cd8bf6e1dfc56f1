/*
 * Maps the template ids held on UserInfoManager to the fragments shown for the home, category and
 * user-center pages. Each call builds a new fragment instance, so the ids must be set before a
 * page is requested. An id outside a method's range, including the default 0, falls back to that
 * method's first fragment. The three id lists are numbered independently: id 3 gives
 * S0_HomeFragment on the home page but S1_CategoryFragment on the category page.
 */
package com.solvotra.qwapp.manager

import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.ui.STemplate.S0_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S0_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S0_UserCenterFragment
import com.solvotra.qwapp.ui.STemplate.S1_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S1_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S1_UserCenterFragment
import com.solvotra.qwapp.ui.STemplate.S2_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S2_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S2_UserCenterFragment
import com.solvotra.qwapp.ui.STemplate.S3_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S3_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S3_UserCenterFragment
import com.solvotra.qwapp.ui.STemplate.S4_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S4_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S4_UserCenterFragment
import com.solvotra.qwapp.ui.STemplate.S5_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S5_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S5_UserCenterFragment
import com.solvotra.qwapp.ui.STemplate.S6_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S6_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S6_UserCenterFragment
import com.solvotra.qwapp.ui.STemplate.S7_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S7_HomeFragment
import com.solvotra.qwapp.ui.STemplate.S8_CategoryFragment
import com.solvotra.qwapp.ui.STemplate.S8_HomeFragment
import com.solvotra.qwapp.ui.main.CategoryFragment
import com.solvotra.qwapp.ui.main.HomeFragment
import com.solvotra.qwapp.ui.main.HomeFragment0
import com.solvotra.qwapp.ui.main.MineFragment
import com.solvotra.qwapp.ui.main.UserCenterFragment

/**
 * Holds no state of its own, so every result depends only on the current values in
 * UserInfoManager.
 */
class TemplateMgr {
    // 获取首页
    fun getHomePage(): BaseFragment{
        // Home ids run from 1 to 11. Ids 1 and any unknown value give HomeFragment, and id 2 gives
        // HomeFragment0, so the S templates span id 3 (S0) through id 11 (S8).
        return when(UserInfoManager.sites_template_id){
            1 -> HomeFragment()
            2 -> HomeFragment0()
            3 -> S0_HomeFragment()
            4 -> S1_HomeFragment()
            5 -> S2_HomeFragment()
            6 -> S3_HomeFragment()
            7 -> S4_HomeFragment()
            8 -> S5_HomeFragment()
            9 -> S6_HomeFragment()
            10 -> S7_HomeFragment()
            11 -> S8_HomeFragment()
            else -> HomeFragment()
        }
    }

    fun getCatePage(): BaseFragment {
        // Category ids run from 1 to 10, one lower than the home ids for the same S template; for
        // example, 2 gives S0 and 10 gives S8.
        return when(UserInfoManager.category_template_id){
            1-> CategoryFragment()
            2 -> S0_CategoryFragment()
            3 -> S1_CategoryFragment()
            4 -> S2_CategoryFragment()
            5 -> S3_CategoryFragment()
            6 -> S4_CategoryFragment()
            7 -> S5_CategoryFragment()
            8 -> S6_CategoryFragment()
            9 -> S7_CategoryFragment()
            10 -> S8_CategoryFragment()
            else -> CategoryFragment()
        }
    }

    fun getUserPage(): BaseFragment {
        // User ids run from 1 to 9: 1 gives MineFragment, 2 gives UserCenterFragment, and 3 to 9
        // give S0 to S6. There is no S7 or S8 user center, so ids 10 and 11 fall back to
        // MineFragment.
        return when(UserInfoManager.users_template_id){
            1 -> MineFragment()
            2 -> UserCenterFragment()
            3 -> S0_UserCenterFragment()
            4 -> S1_UserCenterFragment()
            5 -> S2_UserCenterFragment()
            6 -> S3_UserCenterFragment()
            7 -> S4_UserCenterFragment()
            8 -> S5_UserCenterFragment()
            9 -> S6_UserCenterFragment()
            else -> MineFragment()
        }
    }
}
