// Stand-in for the SimpleRecyclerView library's SimpleCell (com.jaychang:simplerecyclerview), which
// is not served: one list row holding an item, its layout, and how to create and bind its holder.
package com.jaychang.srv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class SimpleCell<T, VH extends SimpleViewHolder> {

    private final T item;

    public SimpleCell(T item) {
        this.item = item;
    }

    protected abstract int getLayoutRes();

    protected abstract VH onCreateViewHolder(ViewGroup parent, View cellView);

    protected abstract void onBindViewHolder(VH holder, int position, Context context, Object payload);

    public T getItem() {
        return item;
    }
}
