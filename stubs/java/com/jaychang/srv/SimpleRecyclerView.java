// Stand-in for the SimpleRecyclerView library's SimpleRecyclerView
// (com.jaychang:simplerecyclerview), which is not served: a vertical list of cells in the order
// added, with the section header provider's header above the first cell of each section.
package com.jaychang.srv;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaychang.srv.decoration.SectionHeaderProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Section headers here are ordinary adapter rows built by buildRows, so getItemCount and adapter
 * positions count them, where the library draws them as decorations over the cells; a sticky
 * provider's header also scrolls away with the list here instead of staying pinned.
 */
public class SimpleRecyclerView extends RecyclerView {

    private static final int HEADER_VIEW_TYPE = -1;

    private final List<SimpleCell> cells = new ArrayList<>();
    // One adapter row per entry: -1 - i is the header above cell i, i >= 0 is cell i.
    private final List<Integer> rows = new ArrayList<>();
    private final CellAdapter cellAdapter = new CellAdapter();
    private SectionHeaderProvider sectionHeaderProvider;
    private boolean sectionHeaderSticky;

    public SimpleRecyclerView(Context context) {
        this(context, null);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
        setAdapter(cellAdapter);
    }

    public void addCells(List<? extends SimpleCell> newCells) {
        cells.addAll(newCells);
        buildRows();
    }

    public void removeAllCells() {
        cells.clear();
        buildRows();
    }

    public void setSectionHeader(SectionHeaderProvider<?> provider) {
        sectionHeaderProvider = provider;
        sectionHeaderSticky = provider != null && provider.isSticky();
        buildRows();
    }

    @SuppressWarnings("unchecked")
    private void buildRows() {
        rows.clear();
        for (int i = 0; i < cells.size(); i++) {
            if (sectionHeaderProvider != null && (i == 0 || !sectionHeaderProvider.isSameSection(
                    cells.get(i - 1).getItem(), cells.get(i).getItem()))) {
                rows.add(-1 - i);
            }
            rows.add(i);
        }
        cellAdapter.notifyDataSetChanged();
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        final FrameLayout container;

        HeaderHolder(FrameLayout container) {
            super(container);
            this.container = container;
        }
    }

    private class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // View type -> a cell of that type, so a holder can be created from the type alone.
        private final Map<String, Integer> viewTypes = new HashMap<>();
        private final Map<Integer, SimpleCell> cellsByViewType = new HashMap<>();

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            int row = rows.get(position);
            if (row < 0) {
                return HEADER_VIEW_TYPE;
            }
            SimpleCell cell = cells.get(row);
            String kind = cell.getClass().getName() + "#" + cell.getLayoutRes();
            Integer viewType = viewTypes.get(kind);
            if (viewType == null) {
                viewType = viewTypes.size();
                viewTypes.put(kind, viewType);
                cellsByViewType.put(viewType, cell);
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == HEADER_VIEW_TYPE) {
                FrameLayout container = new FrameLayout(parent.getContext());
                container.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new HeaderHolder(container);
            }
            SimpleCell cell = cellsByViewType.get(viewType);
            View cellView = LayoutInflater.from(parent.getContext())
                    .inflate(cell.getLayoutRes(), parent, false);
            return cell.onCreateViewHolder(parent, cellView);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int row = rows.get(position);
            if (row >= 0) {
                cells.get(row).onBindViewHolder((SimpleViewHolder) holder, row, getContext(), null);
                return;
            }
            int cellIndex = -1 - row;
            Object item = cells.get(cellIndex).getItem();
            View header = sectionHeaderProvider.getSectionHeaderView(item, cellIndex);
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            FrameLayout.LayoutParams params = header.getLayoutParams() != null
                    ? new FrameLayout.LayoutParams(header.getLayoutParams())
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = sectionHeaderProvider.getSectionHeaderMarginTop(item, cellIndex);
            FrameLayout container = ((HeaderHolder) holder).container;
            container.removeAllViews();
            container.addView(header, params);
        }
    }
}
