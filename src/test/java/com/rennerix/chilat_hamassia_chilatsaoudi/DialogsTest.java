/*
 * Drives MainActivity's dialogs and the permission and settings flow through Robolectric, then
 * checks the effects on external storage, the media store, system settings, toasts, snackbars,
 * started intents and notifications. Each test starts with write-settings access denied, since
 * this @Before runs after the base class resets static state. Tests that need the full flow grant
 * storage and settings access before start(), so the activity is created with both. MediaStoreRows
 * is registered under the media store authority, so the rows the app inserts land in a static list
 * that the assertions read.
 */
package com.rennerix.chilat_hamassia_chilatsaoudi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The dialogs and what the app asks of the system. */
public class DialogsTest extends MainActivityTestBase {
    /**
     * The one runtime permission the activity asks for, under request code 124.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The media store of a device for an app targeting 23: it keeps the rows it gets. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Static so the test can read rows the activity inserted through its own resolver;
         * onCreate clears it, so each registration of the provider starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the 1-based count after the add, so the third insert returns uri/3;
            // getType and the settings check in the defaults test rely on this numbering.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The inverse of insert: id 3 maps to index 2, and the MIME type is the one the app
            // stored in that row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void writeSettings(int mode) {
        // Sets the app-op that gates writing system settings, for this app's uid and package.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), mode);
    }

    /** As on a device, settings access is not granted until the user allows it. */
    @Before
    public void settingsAccessNotYetGranted() {
        // MODE_ERRORED counts as not allowed, the state before the user visits the settings
        // screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    private static void grantAccess() {
        // Both grants are needed: the grant test shows storage alone only leads to a request for
        // settings access.
        shadowOf(app()).grantPermissions(STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
    }

    /** Starts with access granted, the given storage state and a media store that keeps its rows. */
    private void startWithMediaStore(String storageState) {
        // Registered before start so the activity's resolver reaches this provider when it writes
        // to MediaStore.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        // The storage state decides where the sound is copied: external storage when mounted, the
        // app cache otherwise.
        ShadowEnvironment.setExternalStorageState(storageState);
        grantAccess();
        // Started last so the activity sees every grant from its first lifecycle step.
        start();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs the work the click posted, such as showing the next dialog or a toast, before the
        // caller asserts.
        idle(0);
    }

    private Dialog openOptions(int position) {
        click(position, R.id.ibOption);
        return latestDialog();
    }

    private TextView snackbarText() {
        // The snackbar's text view has the design library's id, found through the activity's view
        // tree.
        return (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
    }

    @Test
    public void optionsDialogShowsItsControlsOnlyOnceAccessIsGranted() {
        start();
        // With no access yet, the options dialog still opens with the item's title but hides its
        // controls.
        Dialog options = openOptions(0);
        assertEquals("Bell", textOf(options, R.id.tvDialogTitle).toString());
        assertEquals(View.GONE, options.findViewById(R.id.llControl).getVisibility());
        click(options, R.id.bExit);
        assertFalse(options.isShowing());

        grantAccess();
        // A pause and resume stands in for coming back from the system screens; the next assertion
        // shows that the access granted in between takes effect by then.
        controller.pause().resume();
        assertEquals(View.VISIBLE, openOptions(3).findViewById(R.id.llControl).getVisibility());
    }

    @Test
    public void shareCopiesTheSoundAndOffersItToOtherApps() throws Exception {
        grantAccess();
        start();
        click(openOptions(0), R.id.ibShare);
        // The share copy goes to an audio folder under external storage, named after the raw
        // resource with a .mp3 extension.
        File copy = new File(Environment.getExternalStorageDirectory(), "com.example.ringtones/audio/tone_bell.mp3");
        try (InputStream raw = activity.getResources().openRawResource(R.raw.tone_bell)) {
            // A byte-for-byte match proves the whole raw resource was copied, not just created.
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The stream is a file URI of the copy made above.
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void yesSetsTheSoundAsTheDefaultOfEachTypeAndNoCloses() {
        startWithMediaStore(Environment.MEDIA_MOUNTED);
        Dialog options = openOptions(0);
        click(options, R.id.ibRingtone);
        Dialog question = latestDialog();
        assertEquals("Set this sound as your default ringtone?", textOf(question, R.id.tvDialogYesNoTitle).toString());
        click(question, R.id.ibNo);
        assertFalse(question.isShowing());
        // Answering No registers nothing in the media store.
        assertTrue(MediaStoreRows.rows.isEmpty());

        // Each row holds the dialog button, the folder suffix, the media-store flag column, the
        // settings key and the toast text expected for that type.
        Object[][] types = {
                {R.id.ibRingtone, "_ringtones", MediaStore.Audio.Media.IS_RINGTONE, Settings.System.RINGTONE, "Default ringtone set"},
                {R.id.ibNotification, "_notifications", MediaStore.Audio.Media.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND, "Default notification sound set"},
                {R.id.ibAlarm, "_alarms", MediaStore.Audio.Media.IS_ALARM, Settings.System.ALARM_ALERT, "Default alarm set"}};
        for (Object[] type : types) {
            // The same options dialog stays open and is reused for all three types.
            click(options, (Integer) type[0]);
            click(latestDialog(), R.id.ibYes);
            // The folder is the package name plus the suffix, and the file keeps the raw name
            // without an extension, e.g. <package>_ringtones/tone_bell.
            File sound = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + type[1] + "/tone_bell");
            assertTrue(sound.exists());
            ContentValues row = MediaStoreRows.rows.get(MediaStoreRows.rows.size() - 1);
            assertEquals(sound.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean((String) type[2]));
            Uri uri = Uri.parse(Settings.System.getString(activity.getContentResolver(), (String) type[3]));
            // The setting holds the URI from the latest insert, whose id equals the row count;
            // after the third type, for example, both are 3.
            assertEquals(MediaStoreRows.rows.size(), ContentUris.parseId(uri));
            assertEquals(type[4], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aSoundThatCannotBeCopiedIsNeitherRegisteredNorReportedAsSet() throws Exception {
        startWithMediaStore(Environment.MEDIA_MOUNTED);
        // A file stands where the ringtones folder goes, so the sound cannot be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "_ringtones").createNewFile());
        click(openOptions(0), R.id.ibRingtone);
        click(latestDialog(), R.id.ibYes);
        // None of the three effects happens: no media-store row, no ringtone setting and no
        // success toast.
        assertTrue(MediaStoreRows.rows.isEmpty());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertNotEquals("Default ringtone set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutMountedStorageTheSoundIsCopiedToTheCache() {
        // Storage is unmounted, so the copy must fall back to the activity's cache directory.
        startWithMediaStore(Environment.MEDIA_UNMOUNTED);
        click(openOptions(0), R.id.ibAlarm);
        click(latestDialog(), R.id.ibYes);
        File sound = new File(activity.getCacheDir(), "tone_bell");
        // Index 0 holds, because the provider was registered fresh for this test and this is its
        // first insert.
        assertEquals(sound.getAbsolutePath(), MediaStoreRows.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(sound.length() > 0);
    }

    @Test
    public void rationaleAsksForStorageAndADenialShowsAnIndefiniteSnackbar() {
        start();
        // Without access, start() leaves the storage rationale as the latest dialog.
        AlertDialog rationale = (AlertDialog) latestDialog();
        assertEquals("You need to grant access to Write Storage\n"
                        + "It lets you share the sounds and set them as ringtone, notification or alarm.",
                textOf(rationale, android.R.id.message).toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the permission request that the positive button posts.
        idle(0);
        // The request code must match the one passed back to onRequestPermissionsResult below.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(124, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Ten seconds is longer than any timed snackbar, so a snackbar still shown afterwards is
        // an indefinite one.
        idle(10000);
        assertEquals("Storage access was denied: sounds cannot be shared or set as defaults.", snackbarText().getText().toString());
        assertTrue(snackbarText().isShown());
        assertFalse(MainActivity.storagePermissionGranted);
    }

    @Test
    public void aGrantAsksForSettingsAccessOrUnlocksTheControls() {
        start();
        // Grants storage so that the permission checks the activity makes agree with the granted
        // result; settings access stays denied from @Before.
        shadowOf(app()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(124, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals("One last step: allow this app to change system settings.", snackbarText().getText().toString());
        // The snackbar action opens the system screen for managing write-settings access for this
        // package.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        // The flag stays false while settings access is still missing.
        assertFalse(MainActivity.storagePermissionGranted);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        activity.onRequestPermissionsResult(124, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A second result, with settings now allowed, sets the flag directly, without a resume.
        assertTrue(MainActivity.storagePermissionGranted);
    }

    @Test
    public void leavingWhilePlayingPostsANotificationThatStoppingCancels() {
        start();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        click(0, R.id.ibPlayer);
        // Pausing while a sound plays posts the notification.
        controller.pause();
        // The notification is looked up by the fixed id the activity posts it under.
        Notification notification = shadowOf(notifications).getNotification(236612676);
        assertEquals("Playing Bell. Tap to go back.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification returns to MainActivity.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        controller.resume();
        // Stopping the sound after the return cancels the notification.
        click(0, R.id.ibPlayer);
        assertEquals(0, shadowOf(notifications).size());

        shadowOf(activity).clickMenuItem(R.id.action_playlist);
        // Scrolled so that item 4 has a bound holder to click.
        list().scrollToPosition(4);
        idle(0);
        click(4, R.id.ibPlayer);
        controller.pause();
        notification = shadowOf(notifications).getNotification(236612676);
        assertEquals("The playlist is playing. Tap to go back.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the last track ends after DURATION, the playlist stops and the notification is
        // cancelled, even though the activity is still paused.
        idle(DURATION + 100);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void backOutsideThePlaylistAsksToExitAndNoStays() {
        start();
        activity.onBackPressed();
        Dialog exit = latestDialog();
        assertEquals("Exit the app?", textOf(exit, R.id.tvDialogYesNoTitle).toString());
        click(exit, R.id.ibNo);
        assertFalse(exit.isShowing());
        // Answering No closes the dialog and keeps the activity running.
        assertFalse(activity.isFinishing());
    }
}
