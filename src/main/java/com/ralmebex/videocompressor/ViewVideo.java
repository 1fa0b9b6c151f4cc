/*
 * Plays one video whose absolute path arrives in the videofilename extra and shows its name, date,
 * resolution, duration and size beside the player. onCreate starts playback, then
 * getvideoinformation finds or creates the video's media-store row and reads its metadata into the
 * text fields. Last, a medium-rectangle banner ad is added when getRemove() returns false. Back
 * returns to VideoFolderList as a new activity, which queries its list again.
 */
package com.ralmebex.videocompressor;

import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewVideo extends AppCompatActivity {

    TextView txtTitle, txtDate, txtResolution, txtDuration, txtSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();

        Uri path = Uri.parse(intent.getStringExtra("videofilename"));

        VideoView mVideoView = (VideoView) findViewById(R.id.VideoView);

        mVideoView.setVideoURI(path);
        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);

        // VideoView keeps the start request until the file is prepared, so calling start right
        // after setting the URI is enough to begin playback.
        mVideoView.start();


        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtResolution = (TextView) findViewById(R.id.txtResolution);
        txtDuration = (TextView) findViewById(R.id.txtDuration);
        txtSize = (TextView) findViewById(R.id.txtSize);


        // Runs after the text views are found, because it writes to them.
        getvideoinformation(intent.getStringExtra("videofilename"));
        // The ad container is emptied first, so only this newly created banner sits in it.
        if (PreferenceManager.getRemove() == false) {
            FrameLayout adBar = (FrameLayout) findViewById(R.id.adbar);
            adBar.removeAllViews();
            AdView av = new AdView(getApplicationContext());
            av.setAdUnitId(getResources().getString(R.string.banner_ad_unit_video_play_id));
            av.setAdSize(AdSize.MEDIUM_RECTANGLE);
            av.setAdListener(new AdListener());
            FrameLayout.LayoutParams fl_ad_settings = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL);
            fl_ad_settings.bottomMargin = 1;
            fl_ad_settings.topMargin = 1;
            adBar.addView(av, fl_ad_settings);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();


            av.loadAd(adRequest);
        }

    }



    private void getvideoinformation(String videofilename) {

        // First finds the row whose DATA equals the path exactly. If there is none, a row holding
        // only that path is inserted and the URI it returns is used, so the second query always
        // has an item URI to read.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ", new String[]{videofilename}, null);
        Uri baseUri = null;
        if (cursor != null && cursor.moveToFirst()) {

            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));

            cursor.close();

            baseUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();

            values.put(MediaStore.Video.Media.DATA, videofilename);

            baseUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }


        String[] projection = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN
        };

        String selection = MediaStore.Video.Media.DATA + "=?";

        String[] selectionArgs = new String[]{videofilename};

        // Queries the single item URI and also filters on DATA, so at most the one matching row
        // comes back. loadInBackground is called directly, so the query runs synchronously on the
        // calling thread.
        CursorLoader cursorLoader = new CursorLoader(
                this,
                baseUri, // Uri
                projection, // Projection
                selection, // Selection
                selectionArgs, // Selection args
                null
        ); // Sort

        Cursor cur = cursorLoader.loadInBackground();

        if (cur != null && cur.moveToFirst()) {

            // Columns are looked up through the projection array by index, so reordering the array
            // changes which column each read returns.
            long id = cur.getLong(cur.getColumnIndex(projection[0]));
            String videoTitle = cur.getString(cur.getColumnIndex(projection[1]));
            String data = cur.getString(cur.getColumnIndex(projection[2]));
            long duration = cur.getLong(cur.getColumnIndex(projection[3]));
            String width = (cur.getString(cur.getColumnIndex(projection[4])));
            String height = (cur.getString(cur.getColumnIndex(projection[5])));

            String resolution = (cur.getString(cur.getColumnIndex(projection[6])));
            String size = (cur.getString(cur.getColumnIndex(projection[7])));
            String datetaken = (cur.getString(cur.getColumnIndex(projection[9])));


            try {
                //=====================Size==============================
                File file = new File(videofilename);
                // Long division keeps whole KB first: 3,670,016 bytes gives 3584, then 3.5, shown
                // as 3.5MB.
                float size_f = file.length() / 1024;
                float size2 = size_f / 1024.0f;
                try {

                    DecimalFormat form = new DecimalFormat("#.##");
                    txtSize.setText(String.valueOf(form.format(size2) + "MB"));

                } catch (Exception e) {
                }

            } catch (Exception e) {

            }

            try {
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                // DATE_TAKEN is in epoch milliseconds; a null value makes parseLong throw and the
                // date field stays as laid out.
                Date date = new Date(Long.parseLong(datetaken));

                txtDate.setText(formatter.format(date));
            } catch (Exception e) {

            }


            String outName = videoTitle;

            // A missing display name falls back to TITLE plus .mp4, the same rule the list rows
            // use.
            if (outName == null) {
                videoTitle = cur.getString(cur.getColumnIndex(projection[8])) + ".mp4";
                outName = videoTitle;
            }



            cur.close();


            txtTitle.setText(outName);
            txtResolution.setText(resolution);

            try {
                double double_size = Double.parseDouble(size);
                if (double_size < 1024) {
                    size = String.valueOf(double_size).concat("B");

                } else if (double_size > 1024 && double_size < 1024 * 1024) {
                    double size_d = Math.round(double_size / 1024 * 100.0) / 100.0;
                    size = String.valueOf(size_d).concat("KB");
                } else {
                    double size_d = Math.round(double_size / (1024 * 1204) * 100.0) / 100.0;
                    size = String.valueOf(size_d).concat("MB");
                }

            } catch (Exception e) {
                Log.d("fgh", e.toString());
            }

            try {
                // For 65000 ms: seconds = 65 % 60 = 5 and minutes = (65000 - 5) / 1000 / 60 = 1,
                // shown unpadded as 1:5.
                int seconds = (int) ((duration / 1000) % 60);
                long minutes = ((duration - seconds) / 1000 / 60);
                txtDuration.setText(String.valueOf(minutes + ":" + seconds));
            } catch (Exception e) {
                Log.d("fgh", e.toString());
            }
        } else if (cur != null) {
            cur.close();
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts a new VideoFolderList and finishes this screen, so the list is built again
        // from a fresh query.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            startActivity(new Intent(ViewVideo.this, VideoFolderList.class));
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
