package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.miberen.mapapp.ui.SetImageFrameView;

public final class SetImageFrameActivity extends AppCompatActivity {
    private SetImageFrameView imgFrameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MapAppLayouts.activity_set_image_frame);
        View ivIMG = findViewById(MapAppIds.img_frame_view);
        imgFrameView = (SetImageFrameView) ivIMG;

        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra("aspect_ratio")) {
                imgFrameView.setAspectRatio((float) i.getDoubleExtra("aspect_ratio", 1d));
            }
        }
    }
}
