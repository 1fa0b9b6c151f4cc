/*
 * Lists the videos whose media-store path contains the compressor's output folder name, newest by
 * date taken first, and lets the user play, share, rename or delete each one. onCreate checks the
 * read-storage permission and, once it is held, initialization runs one query whose cursor is kept
 * in videoCursor. VideoListAdapter reads that cursor for every row, and the item click listener
 * reads it to open ViewVideo with the file path. Row buttons lead to deleteFilefromfolder,
 * sharevideo and showrenamedialog. Rename and delete both end by asking the media scanner to
 * rescan the affected paths and calling refreshwaiting, which restarts this activity so a fresh
 * query rebuilds the list.
 */
package com.ralmebex.videocompressor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoFolderList extends AppCompatActivity {

    /**
     * Its width field scales dialog padding and margins against a 720-unit base, as in
     * showrenamedialog and refreshwaiting.
     */
    BSW bsw = BSW.getInstance();

    /**
     * Cursor from the single query in initialization. The adapter and the item click listener both
     * move it to a row position before each read, so no code relies on where it was left between
     * calls.
     */
    private Cursor videoCursor;
    /**
     * Scratch column index, reassigned before every read in getView and onItemClick; it carries no
     * meaning from one call to the next.
     */
    private int videoColumnIndex;
    /**
     * Folder that renamed files are moved into, whatever folder they were in before.
     */
    private String outputDir = "/storage/emulated/0/DLMVideoCompressor";

    /**
     * Created on first use and reused for every later rename. Its button listeners are bound again
     * each time it is about to be shown, so they act on the file of the row last tapped.
     */
    Dialog renameDialog;
    EditText edt_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_folder_list);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The list is built here when read permission is already held. Otherwise the call in the
        // else branch issues the permission request again, and the list is built once it is granted.
        if(isStoragePermissionGranted()) {
            initialization();
        } else {
            isStoragePermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the code passed by isStoragePermissionGranted. A denial or an
        // empty result, as from a cancelled request, leaves the list unbuilt.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initialization();
        }
    }

    private void initialization() {
        System.gc();
        // LIKE pattern with wildcards on both sides, so any video whose full path contains this
        // folder name anywhere matches, including files in subfolders.
        String huntPath = "%DLMVideoCompressor%";
        String pathColumn = MediaStore.Video.Media.DATA;
        String[] proj = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN,
        };

        String whereClause = pathColumn + " like?";
        String orderBy = MediaStore.Video.Media.DATE_TAKEN;
        String[] whereArgs = {huntPath};
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        @SuppressWarnings("deprecation")
        Cursor cur = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, whereClause, whereArgs, orderBy + " DESC");

        cur.getCount();
        videoCursor = cur;
        ListView videolist = (ListView) findViewById(R.id.PhoneVideoList);
        // The adapter reads videoCursor directly, so the field must be assigned before this line.
        videolist.setAdapter(new VideoListAdapter(VideoFolderList.this));
        videolist.invalidateViews();
        videolist.refreshDrawableState();

        videolist.setOnItemClickListener(videogridlistener);
    }

    /**
     * Opens ViewVideo with the absolute file path from the DATA column of the tapped row, passed
     * under the videofilename extra that ViewVideo reads.
     */
    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            System.gc();
            //Get Video Full Name
            videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            videoCursor.moveToPosition(position);
            String filename = videoCursor.getString(videoColumnIndex);

            Intent intent = new Intent(VideoFolderList.this, ViewVideo.class);
            intent.putExtra("videofilename", filename);
            startActivity(intent);

        }
    };

    public class VideoListAdapter extends BaseAdapter {
        private Context vContext;


        public VideoListAdapter(Context c) {
            vContext = c;
        }

        /**
         * The row count follows the cursor directly, so the list changes only when the activity
         * restarts and queries again.
         */
        public int getCount() {
            return videoCursor.getCount();
        }

        /**
         * Items are identified by position only; the row data itself is read from videoCursor in
         * getView.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(vContext);
            View vi = inflater.inflate(R.layout.listitem, parent, false);

            TextView txtTitle, txtSize, txtResolution, txtDuration, txtDate,txtTimeDuration;
            ImageView imgIcon, delete_img, share_img, rename_img;
            LinearLayout lin_image;


            txtTitle = (TextView) vi.findViewById(R.id.txtTitle);
            txtSize = (TextView) vi.findViewById(R.id.txtSize);
            txtResolution = (TextView) vi.findViewById(R.id.txtResolution);
            txtDuration = (TextView) vi.findViewById(R.id.txtDuration);
            txtDate = (TextView) vi.findViewById(R.id.txtDate);
            txtTimeDuration = (TextView) vi.findViewById(R.id.txt_time_duration);

            imgIcon = (ImageView) vi.findViewById(R.id.imgIcon);
            delete_img = (ImageView) vi.findViewById(R.id.img_delete);
            share_img = (ImageView) vi.findViewById(R.id.img_share);
            rename_img = (ImageView) vi.findViewById(R.id.img_rename);
            lin_image = (LinearLayout) vi.findViewById(R.id.lin_image);

            videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            videoCursor.moveToPosition(position);
            // Absolute path of the video; the size, the thumbnail and all three buttons use it.
            final String filename = videoCursor.getString(videoColumnIndex);

            // ====  Get info from the media database  =======================

            try {
                //=====================Size==============================
                File file = new File(filename);
                // file.length() / 1024 is long division, so whole KB are kept before the MB step.
                // For example, 1,572,864 bytes gives 1536, then 1.5, shown as 1.5MB. A missing
                // file has length 0 and shows 0MB.
                float size = file.length() / 1024;
                float size2 = size / 1024.0f;
                try {
                    Log.d("fgh", "File Size - " + String.valueOf(size2));
                    DecimalFormat form = new DecimalFormat("#.##");
                    txtSize.setText(String.valueOf(form.format(size2) + "MB"));

                } catch (Exception e) {
                }

            } catch (Exception e) {

            }


//      ========================Name====================================
            String delete_file_name = null;
            // DISPLAY_NAME is preferred; when it is null, the TITLE column plus .mp4 is used
            // instead. The chosen name is also the one shown in the delete prompt.
            videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            videoCursor.moveToPosition(position);
            if (videoCursor.getString(videoColumnIndex) == null) {

                videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                videoCursor.moveToPosition(position);

                String name = videoCursor.getString(videoColumnIndex) + ".mp4";
                delete_file_name = name;
                // Names longer than 27 characters show their first 25 plus ..., so a 30-character
                // name appears as 28 characters.
                if (name.length() > 27)
                    txtTitle.setText(name.substring(0, 25) + "...");
                else
                    txtTitle.setText(name);

            } else {
                String name = videoCursor.getString(videoColumnIndex);
                delete_file_name = name;
                if (name.length() > 27)
                    txtTitle.setText(name.substring(0, 25) + "...");
                else
                    txtTitle.setText(name);
            }

//      ------------------Resolution-------------------------
            videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);
            videoCursor.moveToPosition(position);

            Log.d("fgh", "Slected Value Resolution - " + videoCursor.getString(videoColumnIndex));

            txtResolution.setText(videoCursor.getString(videoColumnIndex));
            String resolution = videoCursor.getString(videoColumnIndex);

//          ---------- Duration  -----------------------------
            try {

                videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                videoCursor.moveToPosition(position);
                // DURATION is in milliseconds, and a null or non-numeric value makes parseLong
                // throw so both fields show --. For 125000 ms: seconds = 125 % 60 = 5 and minutes
                // = (125000 - 5) / 1000 / 60 = 2. txtDuration then shows 2:5 and txtTimeDuration
                // shows 2:05 via pad.
                long millseconds = Long.parseLong(videoCursor.getString(videoColumnIndex));
                int seconds = (int) ((millseconds / 1000) % 60);
                long minutes = ((millseconds - seconds) / 1000 / 60);

                txtDuration.setText(String.valueOf(minutes + ":" + seconds ));
                txtTimeDuration.setText(String.valueOf(minutes + ":" + pad(seconds)));
            } catch (Exception e) {
                txtDuration.setText("--");
                txtTimeDuration.setText("--");
            }


//         -------------Date------------------------
            videoColumnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
            videoCursor.moveToPosition(position);

            try {
                // DATE_TAKEN holds epoch milliseconds. A null value makes parseLong throw, and the
                // date field keeps whatever text the layout gave it.
                String dateString = videoCursor.getString(videoColumnIndex);
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                Date date = new Date(Long.parseLong(dateString));
                txtDate.setText(formatter.format(date));
            } catch (Exception e) {

            }


//         -------------Video Image--------------------------------------
            int id = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id;
            String[] proj = {MediaStore.Video.Media.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};

            // Looks up a stored thumbnail for this video; here the DATA column is the thumbnail
            // image path, not the video path. A row with a path is loaded from disk. Otherwise a
            // MINI_KIND frame is generated from the video file itself.
            Cursor cursor = managedQuery(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, proj, selection, null, null);

            String thumbData;
            if (cursor.moveToFirst()) {
                thumbData = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

                if (thumbData == null) {


                    // Generated from the video file each time this row is drawn.
                    Bitmap bitMap = ThumbnailUtils.createVideoThumbnail(filename,
                            MediaStore.Video.Thumbnails.MINI_KIND);

                    // Save the image Bitmap as a drawable to the imageView

                    Drawable d = new BitmapDrawable(bitMap);
                    lin_image.setBackgroundDrawable(d);
                } else {
                    Drawable thumbnail = Drawable.createFromPath(thumbData);
                    lin_image.setBackground(thumbnail);
                }

                if (resolution == null) {
                    txtResolution.setText("--");
                }
            } else {
                Bitmap bitMap = ThumbnailUtils.createVideoThumbnail(filename,
                        MediaStore.Video.Thumbnails.MINI_KIND);


                // Save the image Bitmap as a drawable to the imageView
                Drawable d = new BitmapDrawable(bitMap);
                lin_image.setBackgroundDrawable(d);
            }


            // Copied to a final local so the anonymous listener below can capture it.
            final String finalDelete_file_name = delete_file_name;
            delete_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoFolderList.this);
                    builder.setMessage("Are you sure you want to delete " + finalDelete_file_name + " ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the Yes button deletes, and it deletes the path from
                                    // this row, not the name shown in the prompt.
                                    deleteFilefromfolder(filename);

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Delete Video");
                    alert.show();
                }
            });

            share_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    sharevideo(filename);
                }
            });

            rename_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showrenamedialog(filename);
                }
            });


            return vi;
        }
    }

    private void showrenamedialog(final String filename) {

        if (renameDialog == null) {
            renameDialog = new Dialog(VideoFolderList.this,
                    R.style.Theme_Transparent);
            renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            renameDialog.setContentView(R.layout.dialog_rename);
            renameDialog.setCancelable(true);
            renameDialog.setCanceledOnTouchOutside(true);
        }

        // The setup runs only while the dialog is hidden, so a tap while it is open neither binds
        // the listeners again nor shows it a second time.
        if (renameDialog != null && !renameDialog.isShowing()) {

            LinearLayout main_linear;

            TextView txt_alert_message;
            Button btn_cancel, btn_change;

            main_linear = (LinearLayout) renameDialog.findViewById(R.id.main_linear);

            txt_alert_message = (TextView) renameDialog.findViewById(R.id.header);
            edt_name = (EditText) renameDialog.findViewById(R.id.edt_name);
            // Padding scales with bsw.width on a 720 base: a width of 1080 gives 1080 * 7 / 720 =
            // 10 after integer division.
            int padding = bsw.width * 7 / 720;
            edt_name.setPadding(padding, 0, padding, 0);
            edt_name.setHint("Enter File Name");
            btn_change = (Button) renameDialog.findViewById(R.id.btn_change);
            btn_cancel = (Button) renameDialog.findViewById(R.id.btn_cancel);

            FrameLayout.LayoutParams text_btn_param_icon = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // Side margins of 15 units on a 720 base, so a width of 1080 gives 16200 / 720 = 22
            // after integer division.
            text_btn_param_icon.rightMargin = text_btn_param_icon.leftMargin = 15 * bsw.width / 720;
            main_linear.setLayoutParams(text_btn_param_icon);

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renameDialog.dismiss();
                }
            });

            btn_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String new_file_name = edt_name.getText().toString();
                    // An empty name is refused with a toast and the dialog stays open; any other
                    // text is passed to filenamechange as typed.
                    if (new_file_name.length() == 0) {
                        Toast.makeText(VideoFolderList.this, "Enter File Name", Toast.LENGTH_SHORT).show();
                    } else {
                        filenamechange(filename, new_file_name);
                    }

                }
            });
        }

        if (renameDialog != null && !renameDialog.isShowing()) {
            renameDialog.show();
        }
    }

    private void filenamechange(String file_name, String new_file_name) {

        File from;

        from = new File(file_name);

        // The extension is taken from the last "." in the full path. For example, renaming
        // ".../clip.mp4" to "trip" gives outputDir/trip.mp4. A path with no "." makes
        // substring(-1) throw StringIndexOutOfBoundsException.
        File to = new File(outputDir, new_file_name + file_name.substring(file_name.lastIndexOf(".")));
        // An existing target is reported and the dialog stays open, so another name can be typed.
        if (to.exists()) {
            Toast.makeText(VideoFolderList.this, "File Name Already Exists", Toast.LENGTH_SHORT).show();

        } else {
            // A failed move keeps the dialog open; only a done move is scanned and shown.
            if (!from.renameTo(to)) {
                Toast.makeText(VideoFolderList.this, "File Not Renamed", Toast.LENGTH_SHORT).show();
                return;
            }

            // Same path as the target File, rebuilt as a string for the media scanner.
            String newfilenamepath = outputDir + "/" + new_file_name + file_name.substring(file_name.lastIndexOf("."));


            // Both the old path and the new path are rescanned, so the media store sees the file
            // gone from one and present at the other. The restart in refreshwaiting then queries
            // the updated table.
            refreshAndroidGallery(Uri.parse(file_name));
            refreshAndroidGallery(Uri.parse(newfilenamepath));
            renameDialog.dismiss();
            refreshwaiting();

        }

    }

    private void sharevideo(String filename) {

        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // file, and throws IllegalArgumentException otherwise. The read grant flag lets the
        // receiving app open the content URI.
        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filename));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "DLM Video Compressor");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share File"));

    }

    private void deleteFilefromfolder(String filename) {

        File file = new File(filename);
        // If the plain delete leaves the file in place, the canonical path is tried next, then
        // Context.deleteFile with the bare name, which looks only in this app's private files
        // directory. Every branch ends with a rescan and a restart.
        file.delete();
        if (file.exists()) {
            try {
                file.getCanonicalFile().delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file.exists()) {
                getApplicationContext().deleteFile(file.getName());
            }
            refreshAndroidGallery(Uri.parse(filename));
            refreshwaiting();
        } else
        {
            refreshAndroidGallery(Uri.parse(filename));
            refreshwaiting();
        }
    }

    /**
     * Uri.parse on a plain path keeps that path as its string form, so the scanner receives the
     * original path. The completion callback does nothing, so the scan runs on its own while
     * refreshwaiting waits.
     */
    private void refreshAndroidGallery(Uri fileUri) {
        MediaScannerConnection.scanFile(this,
                new String[]{String.valueOf(fileUri)}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });

        ThumbnailUtils.createVideoThumbnail(String.valueOf(fileUri), MediaStore.Video.Thumbnails.MINI_KIND);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens Home and ends this activity instead of returning to the previous screen.
        // Repeats from a held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            startActivity(new Intent(VideoFolderList.this, Home.class));
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a waiting dialog, then after 4000 ms restarts this activity so the list is rebuilt
     * from a new query.
     */
    private void refreshwaiting() {

        // A new dialog is built on each call; it closes when the thread below restarts the
        // activity.
        final Dialog waitingDialog = new Dialog(VideoFolderList.this,
                R.style.Theme_Transparent);
        waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingDialog.setContentView(R.layout.dialog_waiting);
        waitingDialog.setCancelable(true);
        waitingDialog.setCanceledOnTouchOutside(true);


        LinearLayout main_linear;


        main_linear = (LinearLayout) waitingDialog.findViewById(R.id.main_linear);


        FrameLayout.LayoutParams text_btn_param_icon = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        text_btn_param_icon.rightMargin = text_btn_param_icon.leftMargin = 15 * bsw.width / 720;
        main_linear.setLayoutParams(text_btn_param_icon);


        // Reopens this screen after a short wait so the list is reloaded
        Thread thread = new Thread() {
            public void run() {

                try {
                    // The restart is in finally, so an interrupted sleep still reopens the list.
                    sleep(4000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    waitingDialog.dismiss();
                    VideoFolderList.this.startActivity(new Intent(VideoFolderList.this, VideoFolderList.class));
                    VideoFolderList.this.finish();
                }
            }
        };
        thread.start();
        waitingDialog.show();
    }

    /**
     * Returns true when reading external storage is allowed now. On API 23 and above, a missing
     * grant also starts the system request with code 1 and returns false, and
     * onRequestPermissionsResult finishes the work.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("cxvx", "Permission is granted");
                return true;
            } else {

                Log.v("cxvx", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("cxvx", "Permission is granted");
            return true;
        }
    }

    /**
     * Two-digit seconds for the m:ss field: 5 gives 05, and 42 stays 42.
     */
    private static String pad(int seconds) {
        if (seconds >= 10)
            return String.valueOf(seconds);
        else
            return "0" + String.valueOf(seconds);
    }
}
