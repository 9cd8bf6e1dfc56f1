/*
 * Runs a search screen that keeps a sorted set of past search terms and a grid of keyword tags
 * from UserInfoManager.keyword. Tapping a tag or a history entry, or submitting the text field,
 * adds the term to the set, refreshes the history list from it and opens SearchResultActivity with
 * the term under "data". initView must run before initData, because initData fills historyAdapter
 * from the set loaded out of default shared preferences. onPause writes the set back.
 */
package com.solvotra.qwapp.ui.goods

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.manager.UserInfoManager
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.startActivity
import java.util.TreeSet

///搜索
class SearchActivity : BaseActivity(), View.OnClickListener {

    /**
     * The TreeSet keeps terms unique and in natural order. add returns false for a duplicate, so
     * the list is refreshed only on a real insert. Each refresh shows tree.toList().reversed(), so
     * {"a","c","b"} is listed as c, b, a.
     */
    private var tree = TreeSet<String>()

    private lateinit var historyAdapter: _BaseRecyclerAdapter<String>

    private lateinit var tagAdapter: _BaseRecyclerAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initView()
        initData()
    }

    private fun initView() {
        tv_cancel.setOnClickListener(this)
        tv_all_sc.setOnClickListener(this)

        historyAdapter = object : _BaseRecyclerAdapter<String>(R.layout.item_list_search_history) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: String) {
                holder.getView<TextView>(R.id.tv_name).text = item
                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    if (tree.add(item)) historyAdapter._setItemToUpdate(tree.toList().reversed())
                    startActivity<SearchResultActivity>("data" to item)
                }
                // Deleting removes the term from the set, so the next onPause no longer saves it.
                // It also removes the term from the adapter's list directly instead of rebuilding
                // the list from the set.
                holder.getView<View>(R.id.iv_del).setOnClickListener {
                    tree.remove(item)
                    _removeItemToUpdate(item)
                }
            }

            // The item count also serves as the hook that switches the clear-all button. The
            // button shows only when there are more than 2 entries, so 3 entries show it and 2
            // hide it.
            override fun getItemCount(): Int {
                if (historyAdapter.listData.size > 2)
                    tv_all_sc.visibility = View.VISIBLE
                else
                    tv_all_sc.visibility = View.GONE
                return historyAdapter.listData.size
            }
        }
        recyclerViewHistory.adapter = historyAdapter

        // 设置 关键字
        val keys = UserInfoManager.keyword
        tagAdapter = object : _BaseRecyclerAdapter<String>(R.layout.item_grid_search_tag, keys) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: String) {
                // The first three tags (positions 0–2) get a prefix string, and every later tag is
                // padded with four spaces instead.
                val text = if (position < 3) "\uD83D\uDD25$item" else "    $item"
                holder.getView<TextView>(R.id.tv_name).text = text
                holder.rootView.setOnClickListener {
                    if (tree.add(item)) historyAdapter._setItemToUpdate(tree.toList().reversed())
                    startActivity<SearchResultActivity>("data" to item)
                }
            }
        }
        recyclerViewTag.adapter = tagAdapter

        edit_query.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyw = edit_query.text.toString()
                // A blank query uses up the action and does nothing. Every other path returns
                // false, so the editor's default handling of the action still runs.
                if (keyw.isBlank()) return@setOnEditorActionListener true
                if (tree.add(keyw))
                    historyAdapter._setItemToUpdate(tree.toList().reversed())
                startActivity<SearchResultActivity>("data" to keyw)
            }
            false
        }

    }

    private fun initData() {
        val history = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(
            "history",
            mutableSetOf()
        )
        // getStringSet is given a non-null default, so the !! depends on that fallback when
        // nothing was stored.
        tree.addAll(history!!)
        historyAdapter._setItemToUpdate(tree.toList().reversed())
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_cancel -> finish()
            R.id.tv_all_sc -> { // 清空历史记录
                val history = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(
                    "history",
                    mutableSetOf()
                )
                // Clearing removes only the terms stored in preferences at the moment of the
                // click. Terms added since the last onPause stay in the set and in the list.
                tree.removeAll(history!!)
                historyAdapter._setItemToUpdate(tree.toList().reversed())
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The whole set is written on every pause and replaces the stored value, so additions and
        // deletions made on this screen are kept.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putStringSet("history", tree)
            .apply()
    }
}
