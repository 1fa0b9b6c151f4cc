/*
 * Before each test, builds a store of three video rows whose dates make elsewhere.mp4 the newest,
 * so the count of 2 and the order show that the list keeps only videos under a folder named
 * DLMVideoCompressor and sorts them by date taken. It then reaches the list through the real
 * launch path. Tests work on rows the adapter builds afresh, on dialogs found through ShadowDialog
 * and on app starts drained by AppStart.next, so any action that starts an activity must be
 * drained before the next screen is expected.
 */
package com.ralmebex.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * The list and the player as a user reaches them: Splash, Home's button, VideoFolderList, then a
 * row, on a media store that holds two videos of the output folder and one elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Newest: 1.5 MB, 2:05, 1280x720, no thumbnail row, so the decoder's frame shows. */
    File clip;
    /** Older: no display name, a long title, a duration that is no number, a thumbnail row. */
    File older;
    /**
     * One 320-pixel-wide frame serves both videos, so a row image 320 wide came from the decoder
     * and one 40 wide from the thumbnail file.
     */
    Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    /**
     * Set by openList; tests that need the list activity take it from the list's context.
     */
    ListView list;

    /**
     * 10:20:30 local time on the given day, in epoch ms; using the system zone lets the list's
     * local formatting give back the same wall-clock time.
     */
    static long taken(int day) {
        return LocalDateTime.of(2026, 1, day, 10, 20, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Writes one row with the given columns, nulls included, and returns its _id parsed from the
     * insert URI; duration is a text column, so a value such as "abc" is stored as given.
     */
    static long video(ContentResolver store, File file, String name, String title, long taken, String duration, String resolution) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DATE_TAKEN, taken);
        values.put(MediaStore.Video.Media.DURATION, duration);
        values.put(MediaStore.Video.Media.RESOLUTION, resolution);
        return ContentUris.parseId(store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
    }

    @Before
    public void openList() throws Exception {
        ContentResolver store = AppStart.phone(true).getContentResolver();
        // This folder name is what puts clip and older in the list; elsewhere.mp4 sits outside it.
        File dir = folder.newFolder("DLMVideoCompressor");
        clip = new File(dir, "clip.mp4");
        // 1572864 bytes is 1.5 × 1048576, expected as 1.5MB; older stays at 0 bytes and shows 0MB.
        new RandomAccessFile(clip, "rw").setLength(1572864);
        older = new File(dir, "older.mp4");
        older.createNewFile();
        File thumbnail = folder.newFile("older.jpg");
        // A real 40x30 JPEG, so older's row can decode its thumbnail and show an image 40 wide.
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        // Days 1, 3 and 2: elsewhere is the newest yet must be absent, so clip (day 2) comes first
        // and older (day 1) second.
        long id = video(store, older, null, "a_very_long_title_for_the_video", taken(1), "abc", null);
        video(store, folder.newFile("elsewhere.mp4"), "elsewhere.mp4", "elsewhere", taken(3), "1000", null);
        // 125500 ms is 125.5 s, which is 2 minutes and 5 seconds.
        video(store, clip, "clip.mp4", "clip", taken(2), "125500", "1280x720");
        AppStart.thumbnail(store, thumbnail, id);
        AppStart.decoder(clip.getPath(), frame);
        AppStart.decoder(older.getPath(), frame);
        AppStart.launch();
        // The first next is Home, reached from the splash; its button starts the list that the
        // second next builds.
        AppStart.next().findViewById(R.id.btn_videos).performClick();
        list = (ListView) AppStart.next().findViewById(R.id.PhoneVideoList);
    }

    View row(int position) {
        // No recycled view is passed, so every call builds the row afresh, with the click handlers
        // the adapter sets on it.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheFolderVideosNewestFirstWithTheirDetails() {
        // Two rows, because the third stored video lies outside the output folder.
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(0);
        assertEquals("1.5MB", text(newest, R.id.txtSize));
        assertEquals("clip.mp4", text(newest, R.id.txtTitle));
        assertEquals("1280x720", text(newest, R.id.txtResolution));
        // The same 125500 ms in two formats: unpadded seconds here (2:5) and zero-padded ones in
        // the badge (2:05).
        assertEquals("2:5", text(newest, R.id.txtDuration));
        assertEquals("2:05", text(newest, R.id.txt_time_duration));
        // Day first, then month and year, with 24-hour time, from taken(2) in the system zone.
        assertEquals("02-01-2026 10:20:30", text(newest, R.id.txtDate));
        // Width 320 is the decoder frame's: clip has no thumbnail row.
        assertEquals(320, ((BitmapDrawable) newest.findViewById(R.id.lin_image).getBackground()).getBitmap().getWidth());

        View older = row(1);
        assertEquals("0MB", text(older, R.id.txtSize));
        // With no display name the title is used; its 31 characters are cut to the first 25 plus
        // "...".
        assertEquals("a_very_long_title_for_the...", text(older, R.id.txtTitle));
        // A null resolution and the non-numeric duration "abc" both show as --.
        assertEquals("--", text(older, R.id.txtResolution));
        assertEquals("--", text(older, R.id.txtDuration));
        assertEquals("--", text(older, R.id.txt_time_duration));
        // Width 40 is the stored thumbnail's, so a thumbnail row is preferred to the decoder
        // frame.
        assertEquals(40, ((BitmapDrawable) older.findViewById(R.id.lin_image).getBackground()).getBitmap().getWidth());
    }

    @Test
    public void deleteAsksThenNoKeepsTheFileAndYesDeletesItAndReopensTheList() throws Exception {
        row(0).findViewById(R.id.img_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete clip.mp4 ?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // No dismisses the dialog; idling runs the queued dismissal, so isShowing is false
        // afterwards.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertTrue(clip.exists());

        row(0).findViewById(R.id.img_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(clip.exists());
        // The deleted path is passed to the media scanner, so the store learns the file is gone.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getPath()));
        // The latest dialog is now one whose layout holds main_linear, no longer the confirmation.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.main_linear) != null);
        assertTrue(AppStart.next() instanceof VideoFolderList);
    }

    @Test
    public void shareOpensAChooserForTheVideo() throws Exception {
        row(0).findViewById(R.id.img_share).performClick();
        // The chooser is read from the queue directly, because AppStart.next would drop it as
        // having no component.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the stream and comparing its size with clip's 1572864 bytes shows that the URI
        // points at clip.
        try (ParcelFileDescriptor video = list.getContext().getContentResolver().openFileDescriptor(stream, "r")) {
            assertEquals(clip.length(), video.getStatSize());
        }
        assertEquals("DLM Video Compressor", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void renameChecksTheNameThenMovesTheFileToTheOutputFolder() throws Exception {
        // The output folder is this fixed device path, not the temporary folder, so the test
        // creates it on the host and removes it afterwards.
        File outputDir = new File("/storage/emulated/0/DLMVideoCompressor");
        File made = null;
        // Walks up to the highest ancestor that does not exist yet, so cleanup removes only
        // directories this test made; made stays null if the folder already exists.
        for (File missing = outputDir; !missing.exists(); missing = missing.getParentFile()) made = missing;
        File taken = new File(outputDir, "taken-by-test.mp4");
        File renamed = new File(outputDir, "renamed-by-test.mp4");
        try {
            outputDir.mkdirs();
            taken.createNewFile();
            row(0).findViewById(R.id.img_rename).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText name = (EditText) dialog.findViewById(R.id.edt_name);
            View change = dialog.findViewById(R.id.btn_change);

            // With an empty name, the expected toast is Enter File Name and nothing moves.
            change.performClick();
            assertEquals("Enter File Name", ShadowToast.getTextOfLatestToast());
            // taken-by-test.mp4 already exists in the output folder, so this name is refused and
            // clip stays where it is.
            name.setText("taken-by-test");
            change.performClick();
            assertEquals("File Name Already Exists", ShadowToast.getTextOfLatestToast());
            assertTrue(clip.exists());

            // The name gets .mp4 added, so clip moves to the output folder, and both the old and
            // the new path go to the scanner.
            name.setText("renamed-by-test");
            change.performClick();
            assertFalse(clip.exists());
            assertTrue(renamed.exists());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getPath()));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(renamed.getPath()));
            assertTrue(AppStart.next() instanceof VideoFolderList);
        } finally {
            taken.delete();
            renamed.delete();
            // Removes directories bottom-up, stopping once made is deleted or a delete fails, as
            // it does on a folder that still holds files; the condition does all the work, so the
            // body is empty.
            for (File dir = outputDir; made != null && dir.delete() && !dir.equals(made); dir = dir.getParentFile()) {
            }
        }
    }

    @Test
    public void withoutReadPermissionTheListAsksAndFillsOnceGranted() {
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Revokes only read; write stays granted from openList's phone(true).
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read);
        // Started directly rather than through Home, so the request checked is this activity's
        // own.
        Activity videos = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), VideoFolderList.class));
        assertEquals(1, shadowOf(videos).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read);
        // Granting and then delivering code 1 is expected to fill the list with the same two
        // folder videos.
        videos.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, ((ListView) videos.findViewById(R.id.PhoneVideoList)).getAdapter().getCount());
    }

    @Test
    public void backOpensHome() throws Exception {
        Activity videos = (Activity) list.getContext();
        // Back arrives as a key press; because Home is expected as a new start, the list must
        // start Home itself as well as finishing.
        videos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(videos.isFinishing());
        assertTrue(AppStart.next() instanceof Home);
    }

    ViewVideo play(int position) throws Exception {
        // Calls the list's item listener with the row view, the position and an id equal to the
        // position.
        list.performItemClick(row(position), position, position);
        return (ViewVideo) AppStart.next();
    }

    @Test
    public void tappingARowPlaysItWithItsDetailsAndTheAd() throws Exception {
        ViewVideo player = play(0);
        // The player is expected to hold the plain file path as its URI string.
        assertEquals(clip.getPath(), shadowOf((VideoView) player.findViewById(R.id.VideoView)).getVideoURIString());
        View details = player.getWindow().getDecorView();
        assertEquals("clip.mp4", text(details, R.id.txtTitle));
        assertEquals("02-01-2026 10:20:30", text(details, R.id.txtDate));
        assertEquals("1280x720", text(details, R.id.txtResolution));
        assertEquals("2:5", text(details, R.id.txtDuration));
        assertEquals("1.5MB", text(details, R.id.txtSize));
        // The ad bar's first child is expected to be an AdView.
        assertTrue(((ViewGroup) player.findViewById(R.id.adbar)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void noAdOnceAdsAreRemoved() throws Exception {
        // PreferenceManager is this package's class; the flag is set before the player starts, so
        // the player adds nothing to the ad bar.
        PreferenceManager.setRemove(true);
        assertEquals(0, ((ViewGroup) play(0).findViewById(R.id.adbar)).getChildCount());
    }

    @Test
    public void aPathTheStoreLacksIsInsertedAndShown() throws Exception {
        // A file with no store row; the player gets its path through the videofilename extra.
        File unknown = folder.newFile("unknown.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewVideo.class);
        ViewVideo player = (ViewVideo) AppStart.start(intent.putExtra("videofilename", unknown.getPath()));
        try (Cursor row = player.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{unknown.getPath()}, null)) {
            // The player inserts a row for the path, so exactly one row matches it.
            assertEquals(1, row.getCount());
        }
        // The expected title for this newly inserted row is the literal null.mp4.
        assertEquals("null.mp4", text(player.getWindow().getDecorView(), R.id.txtTitle));
    }

    @Test
    public void playerBackReopensTheList() throws Exception {
        ViewVideo player = play(0);
        // Back in the player finishes it and starts the list again instead of returning to an old
        // one.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        assertTrue(AppStart.next() instanceof VideoFolderList);
    }
}
