// Stand-in for zhusx core _BasePagerAdapter: a list-backed PagerAdapter that inflates one layout per page.
package com.zhusx.core.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class _BasePagerAdapter<T> extends PagerAdapter {
    private final int layoutId;
    private final List<T> list;

    /** Pages over the caller's list: what it adds shows after notifyDataSetChanged. */
    public _BasePagerAdapter(int layoutId, List<T> list) {
        this.layoutId = layoutId;
        this.list = list != null ? list : new ArrayList<>();
    }

    public abstract void bindViewHolder(_ViewsHolder holder, int position, T t);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
        container.addView(view);
        bindViewHolder(new _ViewsHolder(view), position, list.get(position));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public static class _ViewsHolder {
        public final View rootView;
        private final SparseArray<View> views = new SparseArray<>();

        public _ViewsHolder(View rootView) {
            this.rootView = rootView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View v = views.get(id);
            if (v == null) {
                v = rootView.findViewById(id);
                views.put(id, v);
            }
            return (V) v;
        }
    }
}
