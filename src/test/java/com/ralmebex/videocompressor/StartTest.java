/*
 * Drives the splash screen down both of its start paths and follows Home's button. With storage
 * granted, a video whose thumbnail file is missing is expected to get one made from the decoder's
 * frame, and one with no frame to end with no thumbnail file, before Home opens. Without a grant,
 * the splash is expected to ask with request code 1, show a retry button and ask again only while
 * the write permission can still be requested; a full grant hides the button and leads on to Home.
 */
package com.ralmebex.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startRegeneratesAMissingThumbnailThenOpensHome() throws Exception {
        ContentResolver store = AppStart.phone(true).getContentResolver();
        String video = folder.newFile("clip.mp4").getPath();
        // The store names this thumbnail file but nothing writes it, so only the splash can create
        // it.
        File thumbnail = new File(folder.newFolder("thumbs"), "clip.jpg");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, video);
        Uri row = store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        AppStart.thumbnail(store, thumbnail, ContentUris.parseId(row));
        // Only clip.mp4 gets a decoder frame; corrupt.mp4 has none.
        AppStart.decoder(video, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Reuses the same values, now pointing at corrupt.mp4, to insert a second video row with
        // its own thumbnail row.
        values.put(MediaStore.Video.Media.DATA, folder.newFile("corrupt.mp4").getPath());
        File noFrame = new File(thumbnail.getParentFile(), "corrupt.jpg");
        AppStart.thumbnail(store, noFrame, ContentUris.parseId(store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)));

        Activity splash = AppStart.launch();

        assertTrue(AppStart.next() instanceof Home);
        assertTrue(splash.isFinishing());
        // Width 320 is the decoder frame's, which shows the thumbnail was written from that frame.
        assertEquals(320, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
        assertFalse(noFrame.exists());
    }

    @Test
    public void withoutPermissionsSplashAsksAndRetriesUntilWriteIsGranted() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest asked;
        AppStart.phone(false);
        Splash_Screen splash = (Splash_Screen) AppStart.launch();
        ShadowActivity shadow = shadowOf(splash);
        // The launch alone is expected to ask for storage with code 1; the chained assignment
        // keeps each request for the comparison that follows.
        assertEquals(1, (asked = shadow.getLastRequestedPermission()).requestCode);
        assertEquals(View.VISIBLE, splash.btn_retry.getVisibility());

        splash.btn_retry.performClick();
        // Retry must issue a fresh request object, so assertNotSame proves a second ask.
        assertNotSame(asked, asked = shadow.getLastRequestedPermission());

        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Write denied while a rationale may still be shown: the splash is expected to ask again.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(storage[1], true);
        splash.onRequestPermissionsResult(1, storage, new int[]{granted, denied});
        assertNotSame(asked, asked = shadow.getLastRequestedPermission());
        // With the rationale off, a denial is final, so no new request is made and the last one
        // stays the same object.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(storage[1], false);
        splash.onRequestPermissionsResult(1, storage, new int[]{granted, denied});
        assertSame(asked, shadow.getLastRequestedPermission());

        // The shadow grant makes the permission checks agree with the result array delivered next.
        shadowOf(splash.getApplication()).grantPermissions(storage);
        splash.onRequestPermissionsResult(1, storage, new int[]{granted, granted});
        assertEquals(View.GONE, splash.btn_retry.getVisibility());
        assertTrue(AppStart.next() instanceof Home);
    }

    @Test
    public void homeOpensTheVideoList() throws Exception {
        AppStart.phone(true);
        AppStart.launch();
        Activity home = AppStart.next();

        // The click goes through Home.onClick, so the next app start is the list.
        home.findViewById(R.id.btn_videos).performClick();

        assertTrue(AppStart.next() instanceof VideoFolderList);
    }
}
