package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of items: {@link #loadItems(Context)} fills it each time the fragment resumes, each cell
 * (layout grid_item) is filled by {@link #bindItem(View, Object)} and a tap on a cell calls
 * {@link #onItemClicked(Object)}. No items give an empty grid.
 */
public abstract class BaseGridFragment<T> extends Fragment {

    private final ArrayList<T> items = new ArrayList<>();
    private GridAdapter adapter;

    /** @return the items to show, in grid order. */
    protected abstract List<T> loadItems(Context ctx);

    /** Fills the cell view (layout grid_item) for the item. */
    protected abstract void bindItem(View cell, T item);

    /** Called when the cell of the item is tapped. */
    protected abstract void onItemClicked(T item);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        GridView grid = view.findViewById(android.R.id.list);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onItemClicked(items.get(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /** Loads the items again and shows them. */
    public void reload() {
        items.clear();
        List<T> loaded = loadItems(requireContext());
        if (loaded != null) items.addAll(loaded);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private final class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
            bindItem(cell, items.get(position));
            return cell;
        }
    }
}
