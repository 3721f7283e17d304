/*
 * Base ListView adapter that keeps its items in its own list. Every mutator changes that list and
 * then calls notifyDataSetChanged, and getView hands off to the subclass's bindView. Items are
 * untyped, so subclasses cast what getItem returns.
 */
package com.garsatro.kusan.shankupersonal.frame.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表Adapter基类：持有自己的数据副本，调用者之后修改传入的列表不影响显示
 */
public abstract class BaseListAdapter extends BaseAdapter {

    /**
     * setList replaces this list, and addData and addDatas append to whichever list is current.
     */
    protected List<Object> list = new ArrayList<Object>();
    protected Context mContext;
    protected LayoutInflater mInflater;

    public BaseListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public void addData(Object item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void addDatas(List<?> items) {
        list.addAll(items);
        notifyDataSetChanged();
    }

    public void setList(List<?> items) {
        // A null argument throws NullPointerException from the ArrayList copy constructor.
        list = new ArrayList<Object>(items);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // The int argument selects the remove-by-index overload, and a position out of range
        // throws IndexOutOfBoundsException.
        list.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    public abstract View bindView(int position, View convertView, ViewGroup parent);
}
