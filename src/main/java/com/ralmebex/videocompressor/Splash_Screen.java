/*
 * Startup screen that makes sure storage read and write permission is held, then scans the media
 * store on a background task for every video path. For each video whose listed thumbnail file no
 * longer exists, it writes a new JPEG frame to that path, and when the scan ends it opens Home and
 * closes itself. If permission is missing, a Retry button runs the check again. Permission results
 * either restart the check or ask again. The views found in onCreate are used later by the
 * permission flow and by the task's main-thread callbacks.
 */
package com.ralmebex.videocompressor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class Splash_Screen extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout rel_progress;
    CircleProgressBar progressbar_popup;
    TextView pop_txt_progress, txt_create, pop_txt_progress_current;
    ProgressBar pre_progressbar;
    String total_video, current_video;
    Button btn_retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getSupportActionBar().hide();

        rel_progress = (RelativeLayout) findViewById(R.id.rel_progress);
        pre_progressbar = (ProgressBar) findViewById(R.id.pre_progressbar);
        progressbar_popup = (CircleProgressBar) findViewById(R.id.progressbar_popup);
        pop_txt_progress = (TextView) findViewById(R.id.pop_txt_progress);
        pop_txt_progress_current = (TextView) findViewById(R.id.pop_txt_progress_current);
        txt_create = (TextView) findViewById(R.id.txt_create);
        btn_retry = (Button) findViewById(R.id.btn_retry);


        // Runs after every view lookup, because it sets the visibility of txt_create and
        // btn_retry.
        checkpermission();
    }

    private void checkpermission() {
        if (isStoragePermissionGranted()) {

            // The "" argument is ignored by doInBackground. The task starts every time this branch
            // is reached.
            new GetAllVideo().execute("");
            txt_create.setVisibility(View.VISIBLE);
            btn_retry.setVisibility(View.GONE);
        } else {
            // This call matters only for its side effect: on API 23 and up it sends the permission
            // request a second time.
            isStoragePermissionGranted();
            btn_retry.setVisibility(View.VISIBLE);
            btn_retry.setOnClickListener(this);

        }
    }


    /**
     * Returns true when both storage permissions are held, or always below API 23. Otherwise it
     * requests both with code 1 and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("cxvx", "Permission is granted");
                return true;
            } else {

                Log.v("cxvx", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("cxvx", "Permission is granted");
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // btn_retry is the only view given this listener.
        switch (v.getId()) {
            case R.id.btn_retry:
                checkpermission();
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used both by isStoragePermissionGranted and by the repeat
        // request below.
        switch (requestCode) {
            case 1: {
                // Only the write permission's result acts: granted restarts the check and the
                // scan, denied asks again with the same request code 1 while the system may still
                // show the request; once it may not, Retry stays for the user.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    // grantResults lines up with permissions by index, so this is the answer for
                    // this permission.
                    int grantResult = grantResults[i];

                    if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            checkpermission();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }


                }
            }
            break;
        }
    }

    // Collects all videos and regenerates missing thumbnail files
    private class GetAllVideo extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            pre_progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // The set drops duplicate paths the query may return.
            HashSet<String> videoSet = new HashSet<String>();

            String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media._ID};

            // With no selection or sort order, every video row on the external volume comes back.
            Cursor videos = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
            );
            try {
                // On an empty result getString throws, and the catch closes the cursor. A null
                // cursor throws too. Either way the set stays empty and the loop below does
                // nothing.
                videos.moveToFirst();
                do {
                    videoSet.add(videos.getString(videos.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                } while (videos.moveToNext());
                videos.close();

            } catch (Exception e) {
                e.printStackTrace();
                if (videos != null) videos.close();
            }

            // Copied into a list so the loop can read each path by index.
            ArrayList<String> newList = new ArrayList<String>(videoSet);

            for (int i = 0; i < newList.size(); i++) {

                // Because it is called directly, this runs on the background thread, and its body
                // is empty.
                onProgressUpdate(i);
                String[] videoColumns = {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
                Uri videoUri = MediaStore.Video.Thumbnails.getContentUri("external");
                StringBuilder whereClause = new StringBuilder();
                // Builds "video_id In ( select _id from video where _data =?)", which picks the
                // thumbnail rows of the video whose path is bound to the ? below.
                whereClause.append(MediaStore.Video.Thumbnails.VIDEO_ID).append(" In ").append("( ").append("select " + MediaStore.Video.Media._ID + " from video where " + MediaStore.Video.Media.DATA + " =?").append(")");

                Cursor cursor = getContentResolver().query(videoUri, videoColumns, whereClause.toString(), new String[]{newList.get(i)}, null);
                // Only the first matching row is read. Index 1 is the DATA column, by the order of
                // videoColumns.
                if (cursor != null && cursor.moveToFirst()) {

                    String thumbPath = cursor.getString(1);
                    cursor.close();

                    File file = new File(thumbPath);

                    // A thumbnail file that still exists is left as it is.
                    if (file.exists()) {


                    } else {

                        // Rebuilds the stored path as folder plus file name: for "/x/y/12.jpg",
                        // slashName is "/12.jpg", parentPath is "/x/y/", and the name becomes "12.jpg".
                        String slashName = thumbPath.substring(thumbPath.lastIndexOf("/"));
                        StringBuilder parentPath = new StringBuilder();
                        String[] pathParts = thumbPath.split("/");
                        for (int j = 0; j < pathParts.length - 1; j++) {
                            parentPath.append(pathParts[j] + "/");
                        }

                        // Joining parentPath and the bare name gives back the same path that was
                        // stored in thumbPath.
                        File thumbFile = new File(String.valueOf(parentPath), slashName.replace("/", ""));

                        try {

                            // A MINI_KIND frame is taken from the video and written as JPEG at
                            // quality 85 into the path the provider already lists; a video that
                            // gives no frame is skipped.
                            Bitmap sourceBitmap = ThumbnailUtils.createVideoThumbnail(newList.get(i), MediaStore.Video.Thumbnails.MINI_KIND);
                            if (sourceBitmap == null) continue;
                            // Throws FileNotFoundException if the folder is missing. The catch
                            // below logs it and moves on to the next video.
                            OutputStream fOut = new FileOutputStream(thumbFile);


                            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);


                            fOut.flush();
                            fOut.close();

                            // Also adds the written file to the images store, using the file name
                            // as both title and description.
                            MediaStore.Images.Media.insertImage(getContentResolver(), thumbFile.getAbsolutePath(), thumbFile.getName(), thumbFile.getName());

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                } else if (cursor != null) {
                    cursor.close();
                }


            }

            // onPostExecute does not use the result.
            return null;
        }

        /**
         * Its parameter is Integer while the task's progress type is Void, so this is a separate
         * overload, not AsyncTask's progress callback.
         */
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String s) {

            // Runs on the main thread. Finishing after Home starts keeps Back from returning to
            // this screen.
            pre_progressbar.setVisibility(View.GONE);

            Intent intent = new Intent(Splash_Screen.this, Home.class);
            startActivity(intent);
            finish();
        }
    }


}
