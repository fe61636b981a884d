// Stand-in for the SimpleRecyclerView library's SimpleViewHolder (com.jaychang:simplerecyclerview),
// which is not served: the view holder type that cells create.
package com.jaychang.srv;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
