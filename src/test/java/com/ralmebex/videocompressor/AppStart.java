/*
 * Sets up a Robolectric phone with a media store, storage permissions and decoder data, then
 * drives the app through its own activity starts. A launch builds the launcher activity; each
 * later step drains the application's queue of started intents, running the main looper until the
 * app asks for its next screen, and builds that one in turn. The queue and the registered provider
 * live in Robolectric's shared application, so the phone must be set up before the launch. The
 * visible texts of a reached screen are gathered by walking its view tree.
 */
package com.ralmebex.videocompressor;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import media.MediaStoreProvider;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=AppStart). It plays the
 * phone's part only: the media store, the storage permissions its user grants, and the launcher
 * that starts the manifest's MAIN/LAUNCHER activity. It prints the screen that the app reaches.
 * The tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Each call builds a fresh provider whose onCreate makes a new in-memory database, so every
     * test starts with an empty store; leaving storage ungranted lets tests exercise the app's
     * permission request.
     */
    static Application phone(boolean grantStorage) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return app;
    }

    /** The phone's decoder: a 2 s video of 320x240 whose middle frame is the given one. */
    static void decoder(String video, Bitmap frame) {
        // Values are strings because extractMetadata returns strings; the duration is in
        // milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds: 1000000 µs is 1 s, half of the 2000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, frame);
    }

    /** A row of the media store's thumbnail table: the thumbnail file of the video with this id. */
    static void thumbnail(ContentResolver store, File file, long videoId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Thumbnails.DATA, file.getPath());
        values.put(MediaStore.Video.Thumbnails.VIDEO_ID, videoId);
        // Lands in the provider's videothumbnails table; VIDEO_ID links it to the video row's _id,
        // which callers parse from the URI that the video insert returned.
        store.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
    }

    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the launcher activity from the manifest, so the test
        // follows whatever class the manifest names.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static Activity start(Intent intent) {
        try {
            // Loading the class named by the intent's component lets this one helper build any
            // activity the app starts.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the returned
            // activity is already on screen with its layout inflated.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Reached only when the intent names a class that is not on the test classpath.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, for up to ten seconds, until the app starts one of its activities (not
     * the phone's, such as the permission dialog); starts it.
     */
    static Activity next() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A 10000 ms deadline; if it passes with no app start, null is returned and callers that
        // dereference it fail.
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        // Intents with no component, the phone's own ones resolved by action, are dropped:
        // getNextStartedActivity removes each intent it returns.
        while (((intent = shadowOf(app).getNextStartedActivity()) == null || intent.getComponent() == null)
                && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main thread; the sleep gives background threads time
            // to post theirs before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return intent == null ? null : start(intent);
    }

    static void texts(View view, StringBuilder out) {
        // A hidden view skips its whole subtree; isShown also needs every ancestor to be visible
        // and the chain of parents to reach the window.
        if (!view.isShown()) return;
        // Empty texts add no line; every other text gets its own line indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so texts print top to bottom as the layout declares
            // them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws InterruptedException {
        phone(true);
        Activity splash = launch();
        System.out.println("Started " + splash.getClass().getSimpleName());
        // With storage granted nothing holds the splash back, so the next app start is the screen
        // reached; the printout lists only its visible, non-empty texts.
        Activity screen = next();
        StringBuilder out = new StringBuilder("Reached " + screen.getClass().getSimpleName() + "\n");
        texts(screen.getWindow().getDecorView(), out);
        System.out.print(out);
    }
}
