/*
 * Plays a fixed list of audio tracks bundled as raw resources, shown in a grid, and lets the user
 * share a track or set it as the system ringtone, notification or alarm sound. Tapping an item's
 * play button stops current playback and starts the clicked track through a single MediaPlayer.
 * While it plays, a Handler re-posts a progress task every 100 ms to move the seek bar and write a
 * countdown into the toolbar title. Playlist mode switches the grid to one column and, when a
 * track completes, starts the next index held by PlaylistPosition. The static currentRingtone and
 * playlistMode fields are shared by the click, completion, menu and back handlers, and
 * startPlayback only builds a player after stopPlayback has released and cleared the old one.
 */
package com.rennerix.chilat_hamassia_chilatsaoudi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennerix.chilat_hamassia_chilatsaoudi.model.Ringtone;
import com.rennerix.chilat_hamassia_chilatsaoudi.adapter.RingtoneGridLayoutManager;
import com.rennerix.chilat_hamassia_chilatsaoudi.adapter.RingtoneAdapter;
import com.rennerix.chilat_hamassia_chilatsaoudi.util.PlaylistPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives item clicks from RingtoneAdapter through onItemClick; the grid items, the toolbar, the
 * repeat button, the seek bar and the playlist menu item are all driven from here.
 */
public class MainActivity extends AppCompatActivity implements RingtoneAdapter.OnItemClickListener {
    static {
        // Lets AppCompat inflate vector drawables referenced from resources on platform versions
        // without native vector support. Because it runs in a static block, it takes effect before
        // any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so it keeps its value across activity instances in the same process. Only
     * checkWriteSettingsPermission sets it to true, and the option dialog reads it to decide
     * whether to show the set-as controls.
     */
    public static boolean storagePermissionGranted = false;
    /**
     * Static, so onCreate can read it to pick the column count and a recreated activity keeps the
     * one-column playlist layout. The playlist menu item toggles it, and back clears it.
     */
    public static boolean playlistMode = false;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult so that only this
     * request is handled there.
     */
    private final int permissionRequestCode = 124;
    private ImageButton repeatButton;
    /**
     * Static and shared by the click, completion, repeat and pause handlers. onCompletion sets it
     * to null between tracks, which is why the repeat handler and onPause check it for null before
     * use.
     */
    private static Ringtone currentRingtone;
    /**
     * Starts as an idle player so the first stopPlayback has one to stop and release. stopPlayback
     * then sets it to null, and startPlayback only creates a new player while it is null.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Filled once in onCreate. The adapter and each layout manager receive this same list, so
     * changes to the items' playing, repeat and duration flags appear after notifyDataSetChanged.
     */
    private ArrayList<Ringtone> ringtones = new ArrayList<Ringtone>();
    private RingtoneAdapter ringtoneAdapter;
    private RingtoneGridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity and
     * runs progress tasks there, where the views can be touched.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the most recently created progress task, which is the one stopPlayback removes
     * from the handler.
     */
    private Runnable progressUpdater;
    private SeekBar progressSeekBar;
    private RelativeLayout seekBarContainer;
    private Toolbar toolbar;
    /**
     * Stores the index of the last track started. onCreate scrolls to it, and onCompletion adds
     * one to it to pick the next track in playlist mode.
     */
    private PlaylistPosition playlistPosition;
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreateOptionsMenu. The click, completion, menu and back handlers swap its icon
     * between the play and stop forms.
     */
    private MenuItem playlistMenuItem;
    /**
     * Created on the first denied permission result and reused afterwards, so repeated denials
     * update one snackbar instead of building new ones.
     */
    private Snackbar snackbar;
    private InterstitialAd interstitialAd;
    /**
     * Static click count that maybeShowInterstitial reads before onItemClick increments it.
     */
    private static int interstitialCounter = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Replaced with a new empty Bundle before each analytics event is logged.
     */
    private Bundle bundle;

    /**
     * Creates one Ringtone per entry of the tracks array and reads the titles and images at the
     * same index, so those two arrays need at least as many entries. An empty image leaves
     * setImage uncalled. An empty title falls back to the name_song_if_null string plus a space
     * and the one-based index, so index 2 becomes "<name_song_if_null> 3".
     */
    private ArrayList<Ringtone> buildRingtoneList(Context context) {
        ArrayList<Ringtone> list = new ArrayList<Ringtone>();
        String[] pistes = getResources().getStringArray(R.array.ringtones_pistes);
        String[] titles = getResources().getStringArray(R.array.ringtones_titles);
        String[] images = getResources().getStringArray(R.array.ringtones_images);
        for (int i = 0; i < pistes.length; i++) {
            Ringtone ringtone = new Ringtone();
            ringtone.setFileName(pistes[i]);

            if (images[i] != null && !images[i].equals("")) {
                ringtone.setImage(images[i]);
            }
            if (titles[i] != null && !titles[i].equals("")) {
                ringtone.setTitle(titles[i]);
            } else {
                ringtone.setTitle(context.getString(R.string.name_song_if_null) + " " + (i + 1));
            }
            list.add(ringtone);
        }
        return list;
    }


    private AdView bannerAdView;

    /**
     * Creates a standard-size banner for the given ad unit id, adds it to the container and
     * requests an ad. The listener shows the container once an ad arrives and hides it when
     * loading fails, so an empty ad area takes no space.
     */
    private void loadBannerAd(final RelativeLayout container, String ads) {
        bannerAdView = new AdView(getApplicationContext());
        bannerAdView.setAdUnitId(ads);
        bannerAdView.setAdSize(AdSize.BANNER);
        container.addView(bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                container.setVisibility(View.GONE);
            }

            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c() {
                super.c();
                container.setVisibility(View.GONE);
            }

            @Override
            public void d() {
                super.d();
            }
        });
    }

    /**
     * Shows a message with OK and Cancel buttons. Only OK runs the listener; Cancel just closes
     * the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * Registers the current ringtone's sound as the system default. Callers pass exactly one true
     * flag. The folder suffix uses the first true flag in the order ringtone, alarm, notification.
     * For example, the ringtone choice writes to
     * "<external>/com.rennerix.chilat_hamassia_chilatsaoudi_ringtones/<fileName>".
     * When the sound cannot be copied, the file is removed, the error is shown and false returned.
     */
    private boolean setAsSystemSound(boolean isRingtone, boolean isAlarm, boolean isNotification) {
        String path = getPackageName();

        if (isRingtone) {
            path += "_ringtones";
        } else if (isAlarm) {
            path += "_alarms";
        } else if (isNotification) {
            path += "_notifications";
        }

        File file;
        // When external storage is not mounted, the copy goes straight into the app cache
        // directory, without the per-type folder name.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStorageDirectory(), path);
        } else {
            file = getCacheDir();
        }
        // Creates the whole folder chain on first use; later calls find it in place.
        if (!file.exists()) {
            file.mkdirs();
        }
        File sourceFile = new File(file, currentRingtone.getFileName());
        // A copy that already exists at this path is reused as is, so each track is copied at most
        // once per folder.
        if (!sourceFile.exists()) {
            try {
                sourceFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Looks up the raw resource by the name "raw/<fileName>" and copies it in 1024-byte
            // chunks until read returns zero or less. Try-with-resources closes both streams on
            // success and on failure.
            try (InputStream in = getResources().openRawResource(getResources().getIdentifier(
                        "raw/" + currentRingtone.getFileName(), null, getPackageName()));
                 OutputStream out = new FileOutputStream(sourceFile)) {

                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();

            } catch (Exception e) {
                // Any failure, including a resource name that resolves to no id, deletes the
                // partial file. A later call then copies again instead of reusing a broken file.
                sourceFile.delete();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        // Picks the MediaStore audio table, internal or external, that matches the folder the copy
        // was written to.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, currentRingtone.getFileName());
        values.put(MediaStore.MediaColumns.SIZE, sourceFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

        // Sets a single IS_ column. Callers pass one true flag, so it matches the kind that was
        // requested.
        if (isRingtone) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
        } else if (isNotification) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
        } else if (isAlarm) {
            values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
        }

        // Removes any earlier MediaStore row for the same path before inserting, so repeated calls
        // leave one row instead of duplicates.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{sourceFile.getAbsolutePath()});

        Uri sourceFileUri = getContentResolver().insert(uri, values);

        // Checks the flags in a different order from the folder choice, but with one true flag
        // both pick the same kind. TYPE_ALL is only reached when all three flags are false.
        int nType;
        if (isNotification) {
            nType = RingtoneManager.TYPE_NOTIFICATION;
        } else if (isAlarm) {
            nType = RingtoneManager.TYPE_ALARM;
        } else if (isRingtone) {
            nType = RingtoneManager.TYPE_RINGTONE;
        } else {
            nType = RingtoneManager.TYPE_ALL;
        }

        // Writes the new default into system settings, which on API 23 and later needs the
        // write-settings grant that checkWriteSettingsPermission asks for.
        RingtoneManager.setActualDefaultRingtoneUri(this, nType, sourceFileUri);
        return true;
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it was
     * missing and the system says no rationale should be shown. A granted permission, or a missing
     * one that wants a rationale, returns true. requestStoragePermissions shows its explanation
     * dialog when this returns false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermissionIfMissing(List<String> permissions, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * Sets the seek bar to the current position in milliseconds and, while the player is playing,
     * posts a task 100 ms later that calls this method again. The updates chain themselves this
     * way and stop once the player is no longer playing or the task is removed.
     */
    private void updateProgress() {
        if (mediaPlayer.isPlaying()) {
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                    if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                        // Only updates while more than 999 ms remain, so the title never shows
                        // "(0s)". For example, a duration of 30000 and a position of 12500 leave
                        // 17500 ms, which integer division shows as "(17s) Title".
                        if ((mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) > 999) {
                            toolbar.setTitle("(" + (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000 + "s) " + currentRingtone.getTitle());
                        }
                    }
                }
            };
            progressSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            handler.postDelayed(progressUpdater, 100);
        }
    }

    @Override
    public void onItemClick(int position, View v) {

        maybeShowInterstitial();
        interstitialCounter++;
        // Replaces the shared current track before either branch runs, so playback, the option
        // dialog and the set-as calls all act on the clicked item.
        currentRingtone = ringtones.get(position);
        if (currentRingtone != null) {
            if (v.getId() == R.id.ibPlayer) {
                // Remembered so that playlist mode continues from this index once the track
                // completes.
                playlistPosition.setPosition(position);
                // Runs in both branches and must come before startPlayback, which only builds a
                // player after the old one has been released and cleared. It also clears repeat on
                // the clicked item. A tap on a playing item therefore just stops it, and a tap on
                // another item replaces the current track.
                stopPlayback();
                // Uses the item's own playing flag as the adapter sees it, not the player's state.
                if (currentRingtone.isPlaying()) {
                    bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("stop_btn", bundle);
                    currentRingtone.setPlaying(false);
                    toolbar.setTitle(getString(R.string.app_name));
                    repeatButton.setVisibility(View.GONE);
                } else {
                    bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("play_btn", bundle);
                    repeatButton.setVisibility(View.VISIBLE);
                    currentRingtone.setPlaying(true);
                    toolbar.setTitle(currentRingtone.getTitle());
                    startPlayback();
                    if (currentRingtone.isRepeat()) {
                        repeatButton.setBackgroundResource(R.drawable.ic_repeat_black_24dp);
                    } else {
                        repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                    }
                    // Looping would keep the player from completing, and completion is what
                    // advances the playlist, so the repeat control stays hidden in playlist mode.
                    // The menu icon switches to its stop form.
                    if (playlistMode) {
                        repeatButton.setVisibility(View.GONE);
                        playlistMenuItem.setIcon(R.drawable.ic_playlist_stop_black_72dp);
                    } else {
                        playlistMenuItem.setIcon(R.drawable.ic_playlist_play_black_72dp);
                    }
                }


                // Clears repeat on every item and resets the playing flag and duration of all the
                // others, so at most the clicked item shows as playing after the redraw.
                for (int i = 0; i < ringtones.size(); i++) {
                    ringtones.get(i).setRepeat(false);
                    if (i != position) {
                        ringtones.get(i).setPlaying(false);
                        ringtones.get(i).setDuration(0);
                    }
                }


                ringtoneAdapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.ibOption) {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("option_btn", bundle);
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_ringtone);

                Button bExit = (Button) dialog.findViewById(R.id.bExit);
                LinearLayout linearLayoutControl = (LinearLayout) dialog.findViewById(R.id.llControl);
                TextView title = (TextView) dialog.findViewById(R.id.tvDialogTitle);
                ImageButton imageButtonShare = (ImageButton) dialog.findViewById(R.id.ibShare);
                ImageButton imageButtonRingtone = (ImageButton) dialog.findViewById(R.id.ibRingtone);
                ImageButton imageButtonNotification = (ImageButton) dialog.findViewById(R.id.ibNotification);
                ImageButton imageButtonAlarm = (ImageButton) dialog.findViewById(R.id.ibAlarm);

                // The set-as row is made visible only once both storage and settings-write access
                // have been confirmed. Otherwise it stays as the layout defines it.
                if (MainActivity.storagePermissionGranted) {
                    linearLayoutControl.setVisibility(View.VISIBLE);
                }
                title.setText(currentRingtone.getTitle());
                bExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("exit_dialog_btn", bundle);
                        dialog.dismiss();
                    }
                });
                // Copies the raw track to a folder on external storage, with ".mp3" appended to
                // its name, and offers it through a chooser as an audio stream with a file URI. An
                // IOException is only printed, so a failed copy shows no chooser. Both streams are
                // closed in finally, and errors while closing are ignored.
                imageButtonShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("option_share_btn", bundle);
                        InputStream inputStream = null;
                        OutputStream outputStream = null;

                        try {
                            inputStream = getResources().openRawResource(getResources().getIdentifier("raw/" + currentRingtone.getFileName(), null, getPackageName()));
                            File root = Environment.getExternalStorageDirectory();
                            File cacheDir = new File(root.getAbsolutePath() + "/com.example.ringtones/audio/");
                            cacheDir.mkdirs();
                            File outFile = new File(cacheDir, currentRingtone.getFileName() + ".mp3");
                            outputStream = new FileOutputStream(outFile);
                            byte[] buffer = new byte[1024];
                            int read;
                            // Copies until read returns -1 at the end of the resource.
                            while ((read = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, read);
                            }
                            Uri uri = Uri.fromFile(outFile);
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("audio/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException ioEx) {
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException ioEx) {
                                }
                            }
                        }
                    }
                });
                // Each of the three set-as buttons follows the same pattern. It shows a yes/no
                // dialog over the option dialog, and yes calls setAsSystemSound with one true
                // flag. Success shows a toast, while a failure has already shown its error inside
                // setAsSystemSound. Either way the yes/no dialog then closes.
                imageButtonRingtone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("option_ringtone_btn", bundle);
                        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.dialog_yesno, null);
                        builder.setView(dialogLayout);
                        ImageButton ibYes = (ImageButton) dialogLayout.findViewById(R.id.ibYes);
                        ImageButton ibNo = (ImageButton) dialogLayout.findViewById(R.id.ibNo);
                        TextView title = (TextView) dialogLayout.findViewById(R.id.tvDialogYesNoTitle);
                        title.setText(R.string.messageDefaultRingtone);
                        final AlertDialog alertDialog = builder.create();
                        ibYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (setAsSystemSound(true, false, false))
                                    Toast.makeText(MainActivity.this, getString(R.string.default_ringtone_set_successfully), Toast.LENGTH_LONG).show();
                                alertDialog.dismiss();
                            }
                        });
                        ibNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        // Drops the title bar and makes the window background transparent, so only
                        // the inflated yes/no layout is visible.
                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.show();
                    }
                });
                // Same confirm-and-set flow as the ringtone button, with only the notification
                // flag true.
                imageButtonNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("option_notification_btn", bundle);
                        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.dialog_yesno, null);
                        builder.setView(dialogLayout);
                        ImageButton ibYes = (ImageButton) dialogLayout.findViewById(R.id.ibYes);
                        ImageButton ibNo = (ImageButton) dialogLayout.findViewById(R.id.ibNo);
                        TextView title = (TextView) dialogLayout.findViewById(R.id.tvDialogYesNoTitle);
                        title.setText(R.string.messageDefaultNotification);
                        final AlertDialog alertDialog = builder.create();
                        ibYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (setAsSystemSound(false, false, true))
                                    Toast.makeText(MainActivity.this, getString(R.string.default_notification_set_successfully), Toast.LENGTH_LONG).show();
                                alertDialog.dismiss();
                            }
                        });
                        ibNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.show();
                    }
                });
                // Same confirm-and-set flow, with only the alarm flag true.
                imageButtonAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("option_alarm_btn", bundle);
                        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.dialog_yesno, null);
                        builder.setView(dialogLayout);
                        ImageButton ibYes = (ImageButton) dialogLayout.findViewById(R.id.ibYes);
                        ImageButton ibNo = (ImageButton) dialogLayout.findViewById(R.id.ibNo);
                        TextView title = (TextView) dialogLayout.findViewById(R.id.tvDialogYesNoTitle);
                        title.setText(R.string.messageDefaultAlarm);
                        final AlertDialog alertDialog = builder.create();
                        ibYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (setAsSystemSound(false, true, false))
                                    Toast.makeText(MainActivity.this, getString(R.string.default_alarm_set_successfully), Toast.LENGTH_LONG).show();
                                alertDialog.dismiss();
                            }
                        });
                        ibNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.show();
                    }
                });
                // Lets back or an outside tap close the option dialog.
                dialog.setCancelable(true);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        bundle = new Bundle();
        mFirebaseAnalytics.logEvent("back_btn", bundle);
        if (playlistMode) {

            // The column count is fixed per layout manager, so switching layouts needs a new
            // instance attached to the RecyclerView.
            layoutManager = new RingtoneGridLayoutManager(this, 2, ringtones);
            recyclerView.setLayoutManager(layoutManager);
            playlistMode = false;
            repeatButton.setVisibility(View.VISIBLE);
            playlistMenuItem.setIcon(R.drawable.ic_playlist_play_black_72dp);
            Toast.makeText(MainActivity.this, getString(R.string.not_playlist_ringtone), Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_yesno, null);
            builder.setView(dialogLayout);
            ImageButton ibYes = (ImageButton) dialogLayout.findViewById(R.id.ibYes);
            ImageButton ibNo = (ImageButton) dialogLayout.findViewById(R.id.ibNo);
            TextView title = (TextView) dialogLayout.findViewById(R.id.tvDialogYesNoTitle);
            title.setText(R.string.finish);
            final AlertDialog alertDialog = builder.create();

            ibYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("exit_app_btn", bundle);
                    // finish closes this activity, then System.exit ends the whole process.
                    finish();
                    System.exit(0);
                }
            });
            ibNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bundle = new Bundle();
        mFirebaseAnalytics.logEvent("main_activity", bundle);
        this.repeatButton = (ImageButton) findViewById(R.id.ibRepeat);
        this.playlistPosition = new PlaylistPosition(this);
        this.seekBarContainer = (RelativeLayout) findViewById(R.id.contenair_sb);

        this.progressSeekBar = (SeekBar) findViewById(R.id.sbTime);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);

        this.recyclerView = (RecyclerView) findViewById(R.id.rvRingtones);

        // Toggles looping on the live player and the repeat flag of the current track together, so
        // the icon, the toast and the player stay in step. The list is redrawn afterwards to
        // reflect the flag.
        this.repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to repeat when no ringtone is loaded
                if (MainActivity.currentRingtone == null || mediaPlayer == null) {
                    return;
                }
                if (MainActivity.currentRingtone.isRepeat()) {
                    bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("repeat_stop_btn", bundle);
                    MainActivity.currentRingtone.setRepeat(false);
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                    mediaPlayer.setLooping(false);
                    Toast.makeText(MainActivity.this, getString(R.string.not_repeat_ringtone), Toast.LENGTH_LONG).show();
                } else {
                    bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("repeat_play_btn", bundle);
                    MainActivity.currentRingtone.setRepeat(true);
                    Toast.makeText(MainActivity.this, getString(R.string.repeat_ringtone), Toast.LENGTH_LONG).show();
                    MainActivity.currentRingtone.setRepeat(true);
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_black_24dp);
                    mediaPlayer.setLooping(true);
                }
                ringtoneAdapter.notifyDataSetChanged();
            }
        });

        this.toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(this.toolbar);

        // Must be built before the adapter, which takes this list.
        ringtones = buildRingtoneList(this);
        recyclerView.setHasFixedSize(false);
        ringtoneAdapter = new RingtoneAdapter(ringtones, this);
        recyclerView.setAdapter(ringtoneAdapter);
        ringtoneAdapter.setOnItemClickListener(this);
        // The static flag survives recreation, so a new instance opens in one column if playlist
        // mode was on.
        if (playlistMode) {
            layoutManager = new RingtoneGridLayoutManager(this, 1, ringtones);
        } else {
            layoutManager = new RingtoneGridLayoutManager(this, 2, ringtones);
        }
        recyclerView.setLayoutManager(layoutManager);

        // Scrolls back to the index last stored by PlaylistPosition.
        layoutManager.scrollToPosition(playlistPosition.getPosition());
        // While playing, every touch event on the bar seeks the player to the bar's progress. The
        // progress is in milliseconds because startPlayback sets the bar's maximum to the track
        // duration. Returning false lets the SeekBar still handle the touch itself.
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mediaPlayer.isPlaying()) {
                    SeekBar seekBar = (SeekBar) view;
                    final int progress = seekBar.getProgress();
                    mediaPlayer.seekTo(progress);
                }
                return false;
            }
        });

        // Runtime permission requests exist only from API 23. Below that,
        // checkWriteSettingsPermission sets the flag directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        }
        checkWriteSettingsPermission();

        RelativeLayout ad_contenair = (RelativeLayout) findViewById(R.id.adsBanner);
        String idBanner = "YOUR_BANNER_AD_UNIT_ID";
        // Loads the banner into the ad container; the banner's listener shows or hides that
        // container.
        loadBannerAd(ad_contenair, idBanner);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        playlistMenuItem = menu.findItem(R.id.action_playlist);
        return true;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_playlist: {
                if (playlistMode) {
                    bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("playlist_stop_btn", bundle);

                    layoutManager = new RingtoneGridLayoutManager(this, 2, ringtones);
                    recyclerView.setLayoutManager(layoutManager);
                    playlistMode = false;
                    repeatButton.setVisibility(View.VISIBLE);
                    playlistMenuItem.setIcon(R.drawable.ic_playlist_play_black_72dp);
                    Toast.makeText(MainActivity.this, getString(R.string.not_playlist_ringtone), Toast.LENGTH_LONG).show();
                } else {
                    bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("playlist_play_btn", bundle);

                    layoutManager = new RingtoneGridLayoutManager(this, 1, ringtones);
                    recyclerView.setLayoutManager(layoutManager);
                    playlistMode = true;
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setVisibility(View.GONE);
                    if (mediaPlayer != null && currentRingtone != null) {
                        currentRingtone.setRepeat(false);
                        mediaPlayer.setLooping(false);
                    }
                    playlistMenuItem.setIcon(R.drawable.ic_playlist_stop_black_72dp);
                    Toast.makeText(MainActivity.this, getString(R.string.playlist_ringtone), Toast.LENGTH_LONG).show();
                }
                ringtoneAdapter.notifyDataSetChanged();
            }
            break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationCompat.InboxStyle inboxStyle;

        if (currentRingtone != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
            Intent i = getIntent();
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this,
                            0, i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            0);
            inboxStyle = new NotificationCompat.InboxStyle();

            Notification notification = new android.support.v7.app.NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(getString(R.string.app_name))
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(inboxStyle)
                    .setContentIntent(resultPendingIntent)
                    .setContentText(playlistMode ?
                            getString(R.string.notification_back_to_playlist) :
                            String.format(getString(R.string.notification_back_to_piste), currentRingtone.getTitle()))
                    .build();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // stopPlayback and onCompletion cancel this same id, and a later notify with it
            // replaces the earlier notification instead of adding another.
            notificationManager.notify(236612676, notification);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                Map<String, Integer> perm = new HashMap<String, Integer>();

                // Seeded so the lookup below always finds an entry; a result from the system for
                // the same permission overwrites it.
                perm.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

                // permissions and grantResults are parallel arrays of equal length.
                for (int i = 0; i < permissions.length; i++)
                    perm.put(permissions[i], grantResults[i]);
                if (perm.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // Once storage is granted, goes on to check settings-write access, which sets
                    // the flag if that is also allowed.
                    checkWriteSettingsPermission();
                } else {
                    // A denial shows an indefinite snackbar that stays until it is dismissed or
                    // replaced.
                    if (snackbar == null) {
                        snackbar = Snackbar.make(recyclerView, getString(R.string.some_permission_is_denied), Snackbar.LENGTH_INDEFINITE);
                    }
                    snackbar.setText(getString(R.string.some_permission_is_denied)).show();
                    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets storagePermissionGranted on API 23 and later only when storage is granted and settings
     * are writable. With storage missing it does nothing and leaves the flag as it was, and below
     * API 23 it sets the flag at once. It runs on create, on resume and after a storage grant, so
     * returning from the settings screen checks again.
     */
    private void checkWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // Without settings write access, RingtoneManager cannot change the defaults. The
                // snackbar action opens the system screen for this package.
                if (!Settings.System.canWrite(getApplicationContext())) {
                    Snackbar.make(recyclerView, getString(R.string.last_permission), Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent2.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent2);
                                }
                            }).show();
                } else {
                    storagePermissionGranted = true;
                }
            }
        } else {
            storagePermissionGranted = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermissions() {
        final List<String> permissions = new ArrayList<>();
        List<String> rationales = new ArrayList<>();
        if (!addPermissionIfMissing(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            rationales.add("Write Storage");

        // An empty list means the permission is already granted, so nothing is requested.
        if (permissions.size() > 0) {
            if (rationales.size() > 0) {
                String message = getString(R.string.you_need_to_grant_access_to) + rationales.get(0);
                for (int i = 1; i < rationales.size(); i++)
                    message = message + ", " + rationales.get(i);
                message = message + "\n" + getString(R.string.message_you_need_to_grant_access_to);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
                            }
                        });
            } else {
                requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            }
        }
    }

    private void startPlayback() {
        // Does nothing unless stopPlayback has released and cleared the previous player, so
        // callers stop first. It opens the raw resource as a file descriptor range and prepares
        // synchronously. It then stores the duration on the item, shows the seek bar with its
        // maximum set to the duration in milliseconds, and starts playback.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" +
                        currentRingtone.getFileName(), null, getPackageName()))) {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.prepare();
                currentRingtone.setDuration(mediaPlayer.getDuration());
                seekBarContainer.setVisibility(View.VISIBLE);

                progressSeekBar.setMax(mediaPlayer.getDuration());

                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Shows the reported buffering percentage as the bar's secondary progress.
                    progressSeekBar.setSecondaryProgress(percent);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    progressSeekBar.setProgress(0);
                    seekBarContainer.setVisibility(View.GONE);
                    currentRingtone.setDuration(0);
                    currentRingtone.setPlaying(false);
                    ringtoneAdapter.notifyDataSetChanged();
                    toolbar.setTitle(getString(R.string.app_name));
                    // Outside playlist mode the notification is removed at once; in playlist mode
                    // it stays until the last track has finished.
                    if (notificationManager != null && !playlistMode) {
                        notificationManager.cancel(236612676);
                    }
                    repeatButton.setVisibility(View.GONE);
                    currentRingtone = null;
                    if (playlistMode && playlistPosition.getPosition() + 1 < ringtones.size()) {
                        currentRingtone = ringtones.get(playlistPosition.getPosition() + 1);
                        if (currentRingtone != null) {
                            playlistPosition.setPosition(playlistPosition.getPosition() + 1);
                            // Releases the finished player so that startPlayback will build a new
                            // one for the next track.
                            stopPlayback();
                            repeatButton.setVisibility(View.VISIBLE);
                            currentRingtone.setPlaying(true);
                            toolbar.setTitle(currentRingtone.getTitle());
                            startPlayback();
                            if (currentRingtone.isRepeat()) {
                                repeatButton.setBackgroundResource(R.drawable.ic_repeat_black_24dp);
                            } else {
                                repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                            }

                            if (playlistMode) {
                                repeatButton.setVisibility(View.GONE);
                                playlistMenuItem.setIcon(R.drawable.ic_playlist_stop_black_72dp);
                            } else {
                                playlistMenuItem.setIcon(R.drawable.ic_playlist_play_black_72dp);
                            }

                            // Resets every other item so only the new playlist index shows as
                            // playing.
                            for (int i = 0; i < ringtones.size(); i++) {
                                if (i != playlistPosition.getPosition()) {
                                    ringtones.get(i).setPlaying(false);
                                    ringtones.get(i).setDuration(0);
                                }
                            }
                            ringtoneAdapter.notifyDataSetChanged();
                            layoutManager.scrollToPosition(playlistPosition.getPosition());
                        }
                    } else if (notificationManager != null) {
                        notificationManager.cancel(236612676);
                    }
                }
            });

            // Starts the 100 ms progress chain for the new player.
            updateProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkWriteSettingsPermission();
    }

    private void stopPlayback() {
        // Clears repeat on stop, so a track starts without looping the next time it is played.
        if (currentRingtone != null) {
            currentRingtone.setRepeat(false);
        }
        // In playlist mode the notification is kept so it can cover the next track.
        if (notificationManager != null && !playlistMode) {
            notificationManager.cancel(236612676);
        }
        if (mediaPlayer != null) {
            progressSeekBar.setProgress(0);
            seekBarContainer.setVisibility(View.GONE);
            if (currentRingtone != null) {
                currentRingtone.setDuration(0);
            }
            // Stops and releases the native player, then clears the field so startPlayback can
            // create a new one.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Removes the pending progress task so the chain stops posting.
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Loads an ad when the counter is a multiple of 4. Because onItemClick calls this before
     * incrementing, the clicks made at counts 0, 4 and 8 load one: the first click and every
     * fourth click after it.
     */
    private void maybeShowInterstitial() {
        if (interstitialCounter % 4 == 0)
            loadInterstitialAd();
    }

    /**
     * Creates a new interstitial on each call and shows it as soon as it loads. A failed load does
     * nothing, so the click carries on without an ad.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c() {
            }

            @Override
            public void d() {
                super.d();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
}
