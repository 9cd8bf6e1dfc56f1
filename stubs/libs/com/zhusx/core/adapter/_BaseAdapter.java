// Stand-in for zhusx core _BaseAdapter: a list-backed ListView adapter that inflates one layout per row.
package com.zhusx.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class _BaseAdapter<T> extends BaseAdapter {
    private final int layoutId;
    private final List<T> list = new ArrayList<>();

    public _BaseAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract void bindViewHolder(ViewHolder holder, int position, T t);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        bindViewHolder((ViewHolder) convertView.getTag(), position, list.get(position));
        return convertView;
    }

    public void _setItemToUpdate(List<T> items) {
        list.clear();
        if (items != null) list.addAll(items);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public final View rootView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            return (V) rootView.findViewById(id);
        }
    }
}
