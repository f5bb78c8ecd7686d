package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.bulkdownload.ShapeStore;
import com.miberen.mapapp.shapes.ShapeDetailsActivity;

import java.util.List;

/**
 * The stored shapes of {@link ShapeStore} (newest first) as a grid of thumbnails with names;
 * a tap opens the shape in {@link ShapeDetailsActivity}.
 */
public final class ShapeGridFragment extends BaseGridFragment<TimedTrackPoint> {

    @Override
    protected List<TimedTrackPoint> loadItems(Context ctx) {
        // itemType 0 = a shape (1 = a collection of shapes)
        return ShapeStore.Companion.getInstance(ctx)
                .queryShapeInfos("itemType=?", new String[]{"0"}, "time DESC", null);
    }

    @Override
    protected void bindItem(View cell, TimedTrackPoint item) {
        TextView name = cell.findViewById(android.R.id.text1);
        name.setText(item.getName());
        ImageView thumb = cell.findViewById(android.R.id.icon);
        thumb.setImageBitmap(ShapeStore.Companion.getInstance(cell.getContext()).loadThumbnail(item.getId()));
    }

    @Override
    protected void onItemClicked(TimedTrackPoint item) {
        Intent intent = new Intent(requireContext(), ShapeDetailsActivity.class);
        intent.putExtra("shapeId", item.getId());
        startActivity(intent);
    }
}
