/*
 * Inflates the home layout and makes the activity itself the click listener of its videos button,
 * so a tap starts the video list.
 */
package com.ralmebex.videocompressor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The screen after Splash and the one the list's Back returns to. Its one button opens the list
 * of compressed videos.
 */
public class Home extends AppCompatActivity implements View.OnClickListener {
    Button btn_videos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        btn_videos = (Button) findViewById(R.id.btn_videos);
        btn_videos.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores which view was clicked, so any view given this listener opens the list; Home is
        // not finished here.
        startActivity(new Intent(Home.this, VideoFolderList.class));
    }
}
