// Stand-in for the SimpleRecyclerView library's SectionHeaderProvider
// (com.jaychang:simplerecyclerview), which is not served: what SimpleRecyclerView asks to split its
// cells into sections and to build each section's header.
package com.jaychang.srv.decoration;

import android.view.View;

public interface SectionHeaderProvider<T> {

    View getSectionHeaderView(T item, int position);

    boolean isSameSection(T item, T nextItem);

    boolean isSticky();

    int getSectionHeaderMarginTop(T item, int position);
}
