/*
 * Base for list and grid adapters. getView gets a ViewHolder for the row from ViewHolder.get with
 * mItemLayoutId and passes it, with the item at that position, to the subclass's convert. It then
 * returns the holder's view.
 */
package com.syvolin.moutianshuiyinwang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvolin.moutianshuiyinwang.ui.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of T: each row is the item layout, filled by convert.
 */
public abstract class MyAbstractAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    protected final int mItemLayoutId;

    public MyAbstractAdapter(Context context, List<T> datas, int itemLayoutId) {
        this.mContext = context;
        this.mDatas = datas;
        this.mItemLayoutId = itemLayoutId;
    }

    /**
     * Replaces the list without notifying, so the caller has to call notifyDataSetChanged for the
     * view to redraw.
     */
    public void setData(ArrayList<T> datas) {
        mDatas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested; getItem itself has no null check.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
        convert(viewHolder, getItem(position), position);
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder helper, T item, int position);
}
