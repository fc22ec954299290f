/*
 * Supplies a generic list-backed BaseAdapter in which subclasses only name a row layout and fill
 * rows. getView inflates the layout once for each new row view, wraps it in a ViewHolder and calls
 * initItemView so the subclass registers the child ids it needs. It then calls setValue on every
 * bind with the cached holder, the position and the item. The adapter owns its item list and
 * changes it through the synchronized mutators, none of which calls notifyDataSetChanged, so
 * callers must do so for an attached list to redraw.
 */
package com.ralmetix.hwmarket.data.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BasicAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> list = new ArrayList<>();
    protected int layoutId;

    /**
     * The given list's elements are copied into the adapter's own list, so later changes to the
     * caller's list are not seen; null yields an empty list.
     */
    public BasicAdapter(Context context, int layoutId, List<T> list) {
        this.context = context;
        this.layoutId = layoutId;
        if (list != null) {
            this.list.addAll(list);
        } else {
            this.list = new ArrayList<>();
        }
    }

    public BasicAdapter(Context context, int layoutId) {
        this(context, layoutId, null);
    }

    /**
     * Returns the live list, not a copy, so edits through it bypass the null checks of the add
     * methods.
     */
    public List<T> getItems() {
        return list;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public Context getContext() {
        return this.context;
    }

    public synchronized void resetItems(Collection<T> items) {
        this.list.clear();
        if (items != null && items.size() > 0) {
            this.list.addAll(items);
        }
    }

    public synchronized void addItems(Collection<T> items) {
        if (items != null && items.size() > 0) {
            this.list.addAll(items);
        }
    }

    /**
     * Each element goes through addItem(T), so null entries are skipped one by one rather than the
     * whole array being rejected.
     */
    public synchronized void addItem(T... items) {
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                addItem(items[i]);
            }
        }
    }

    public synchronized void addItem(T item) {
        if (item != null) {
            this.list.add(item);
        }
    }

    public synchronized void addItem(int position, T item) {
        if (item != null) {
            this.list.add(position, item);
        }
    }

    /**
     * List.remove(Object) drops only the first element equal to item.
     */
    public synchronized void remove(T item) {
        if (item != null && this.list.contains(item)) {
            this.list.remove(item);
        }
    }

    /**
     * Positions outside 0 to size-1 are ignored instead of throwing.
     */
    public synchronized void removeAt(int position) {
        if (position >= 0 && position < this.list.size()) {
            this.list.remove(position);
        }
    }

    public synchronized void clear() {
        if (this.list.size() > 0) {
            this.list.clear();
        }
    }

    @Override
    public int getCount() {
        return this.list == null ? 0 : this.list.size();
    }

    @Override
    public Object getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids are not stable across inserts or removals.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            view = View.inflate(context, this.layoutId, null);
            viewHolder = new ViewHolder(view);
            initItemView(viewHolder);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        setValue(viewHolder, i, this.list.get(i));
        return view;
    }

    public abstract void initItemView(ViewHolder viewHolder);

    public abstract void setValue(ViewHolder viewHolder, int position, T data);

    public class ViewHolder {
        private SparseArray<View> views = new SparseArray<>();
        private View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Stores the lookup under its id even if findViewById returned null; SparseArray.append
         * acts as a put when ids arrive out of ascending order.
         */
        public View addChildView(int viewId) {
            View view = itemView.findViewById(viewId);
            views.append(viewId, view);
            return view;
        }

        public void addChildView(int... viewIds) {
            if (viewIds != null && viewIds.length > 0) {
                for (int viewId : viewIds) {
                    addChildView(viewId);
                }
            }
        }

        public SparseArray<View> getViewSparseArray() {
            return this.views;
        }

        public View getItemView() {
            return this.itemView;
        }

        public View getChildView(int viewId) {
            return this.views.get(viewId);
        }

        public Context getContext() {
            return this.itemView.getContext();
        }
    }
}
