// Stand-in for zhusx core _BaseRecyclerAdapter: a list-backed RecyclerView adapter with an optional empty row.
package com.zhusx.core.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class _BaseRecyclerAdapter<T> extends RecyclerView.Adapter<_ViewHolder> {
    private static final int EMPTY_VIEW_TYPE = -1;
    private final int layoutId;
    /** The caller's list itself when it gives one, so that its changes show; a new one on each replace. */
    private List<T> list;

    public _BaseRecyclerAdapter(int layoutId) {
        this(layoutId, null);
    }

    public _BaseRecyclerAdapter(List<T> list) {
        this(0, list);
    }

    public _BaseRecyclerAdapter(int layoutId, List<T> list) {
        this.layoutId = layoutId;
        this.list = list != null ? list : new ArrayList<>();
    }

    public abstract void bindViewHolder(_ViewHolder holder, int position, T t);

    public int getLayoutResource(int viewType) {
        return layoutId;
    }

    public int __getItemViewType(int position) {
        return 0;
    }

    /** 0 means no empty row. */
    public int getEmptyLayoutResource() {
        return 0;
    }

    public void onBindEmptyViewHolder(_ViewHolder holder) {
    }

    private boolean showEmpty() {
        return list.isEmpty() && getEmptyLayoutResource() != 0;
    }

    @Override
    public int getItemCount() {
        return showEmpty() ? 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showEmpty() ? EMPTY_VIEW_TYPE : __getItemViewType(position);
    }

    @Override
    public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == EMPTY_VIEW_TYPE ? getEmptyLayoutResource() : getLayoutResource(viewType);
        return new _ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(_ViewHolder holder, int position) {
        if (holder.getItemViewType() == EMPTY_VIEW_TYPE) onBindEmptyViewHolder(holder);
        else bindViewHolder(holder, position, list.get(position));
    }

    public T getItem(int position) {
        return list.get(position);
    }

    public List<T> getListData() {
        return list;
    }

    /** Replaces all items; null empties the list. */
    public void _setItemToUpdate(List<T> items) {
        if (items != list) list = items != null ? new ArrayList<>(items) : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void _addItemToUpdate(List<T> items) {
        if (items != null) list.addAll(items);
        notifyDataSetChanged();
    }

    public void _removeItemToUpdate(T item) {
        list.remove(item);
        notifyDataSetChanged();
    }

    public void _clearItemToUpdate() {
        list.clear();
        notifyDataSetChanged();
    }

    public boolean _isEmpty() {
        return list.isEmpty();
    }
}
