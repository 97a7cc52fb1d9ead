/*
 * Drives track info, system sounds and sharing from the long-press menus of the Audio521255 list.
 * Each test opens the list, long-presses a row, taps a menu entry, and then reads dialogs, toasts,
 * sent intents, MediaStore inserts and the default sound URIs. Setup mounts external storage and
 * grants the storage permission, so tests that check refusals or permission prompts change those
 * first. A receiver registered in setUp records the action of each ringtone service broadcast in
 * order; assertSet reads that list and then empties it. Helpers flatten a dialog into
 * newline-joined text so each dialog can be compared as one string.
 */
package net.callanor.quranmp3;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info, system sounds and sharing, driven from the list screens' menus. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /**
     * Broadcast actions of the ringtone service for a sound that was set and for a failure.
     */
    private static final String SET = "net.callanor.quranmp3.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "net.callanor.quranmp3.SetRingtoneService.ERROR";
    private AppHost host;
    /**
     * Actions in the order they arrived; assertSet clears it after each check, so each check sees
     * only its own broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The default state is the successful path: storage mounted and permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    // ---- track info

    @Test
    public void liveStreamInfoShowsItsStatusPage() throws Exception {
        Audio521255 a = open();
        // Holding a connection to the stream open, with one byte read, makes the server report one
        // listener on its status page.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            listener.read();
            choose(a, "Live stream", "Track info");
            // The expected text is every visible non-empty TextView of the dialog, in tree order,
            // one per line, ending with the OK button.
            assertEquals("Track info\nLive stream\n\nstream.wav\nStream info\nStream online\nListeners: 1 (unique 1)\n"
                    + "Peak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps\nDescription\nA live audio stream\nOK", infoDialog());
        }
    }

    @Test
    public void badStatusPageIsRememberedAndShownWithoutMetadata() throws Exception {
        // The controller is kept so the screen can be recreated later.
        ActivityController<Audio521255> controller = Robolectric.buildActivity(Audio521255.class, new Intent()).setup();
        Audio521255 a = controller.get();
        host.settle(5000, () -> AppHost.findText(a.getWindow().getDecorView(), "Live stream") != null);
        // With the server down the status page cannot be read, so the dialog shows only title and
        // description.
        host.server.stop();
        choose(a, "Live stream", "Track info");
        String bare = "Track info\nLive stream\nDescription\nA live audio stream\nOK";
        assertEquals(bare, infoDialog());
        // The screen remembers the stream URL whose status page failed.
        assertEquals("http://localhost:8765/stream", a.lastBadHtml);
        // The stream is back, but the remembered url is not asked again, also after a rotation.
        host.server.start();
        // Closes the info dialog before recreating the screen.
        AppHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        host.settle(100);
        // Recreating acts out a rotation; the bare dialog below shows the remembered URL survives
        // it and is not requested again.
        Audio521255 turned = controller.recreate().get();
        host.settle(5000, () -> AppHost.findText(turned.getWindow().getDecorView(), "Live stream") != null);
        choose(turned, "Live stream", "Track info");
        assertEquals(bare, infoDialog());
        // A page that is not a status page is refused.
        try {
            TrackMetadata.parse("<html><body>404 Not Found</body></html>");
            throw new AssertionError("parsed");
        } catch (IllegalArgumentException expected) {
        }
        // After the six leading comma-separated fields, the rest of the body is the song title, so
        // "a, b" keeps its own comma.
        assertEquals("a, b", TrackMetadata.parse("<html><body>1,1,2,32,1,64,a, b</body></html>").getSongTitle());
    }

    @Test
    public void fileInfoShowsTitleAndDescription() throws Exception {
        // A downloadable track shows only its title and description.
        Audio521255 a = open();
        choose(a, "Track", "Track info");
        assertEquals("Track info\nTrack\nDescription\nA track downloaded from the server\nOK", infoDialog());
    }

    @Test
    public void assetThatCannotBeOpenedIsShownWithoutMetadata() throws Exception {
        // The "Gone" asset cannot be opened, yet its info dialog still opens, without metadata.
        Audio521255 a = openSaved();
        choose(a, "Gone", "Track info");
        assertEquals("Track info\nGone\nDescription\nNo longer in the assets\nOK", infoDialog());
    }

    // ---- system sounds

    @Test
    public void remoteTrackBecomesTheRingtone() throws Exception {
        // The copy target is registered before the menu tap, so the service's write into
        // MediaStore row 1 is captured.
        Audio521255 a = open();
        ByteArrayOutputStream copy = expectCopy(1);
        choose(a, "Track", "Set as ringtone");
        assertSet(RingtoneManager.TYPE_RINGTONE, 1, "Ringtone set");
        // The bytes written into MediaStore must equal the file the server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/track.wav")), copy.toByteArray());
        // The first insert statement gives the title, the Ringtones relative path and the ringtone
        // flag.
        ContentValues row = insert(0);
        assertEquals("Track", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void assetBecomesNotificationAndAlarmSound() throws Exception {
        Audio521255 a = open();
        // The asset's bytes are read from the source assets folder for comparison.
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/tone.wav"));
        ByteArrayOutputStream first = expectCopy(1);
        choose(a, "Tone", "Set as notification sound");
        assertSet(RingtoneManager.TYPE_NOTIFICATION, 1, "Notification sound set");
        assertArrayEquals(tone, first.toByteArray());
        assertEquals("Notifications", insert(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(insert(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // The second sound is a new insert, so it lands in row 2 and is the second insert
        // statement.
        ByteArrayOutputStream second = expectCopy(2);
        choose(a, "Tone", "Set as alarm sound");
        assertSet(RingtoneManager.TYPE_ALARM, 2, "Alarm sound set");
        assertArrayEquals(tone, second.toByteArray());
        assertEquals("Alarms", insert(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(insert(1).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void storagePermissionIsAskedWithItsRationale() throws Exception {
        // Denied before opening, so the menu action has to ask for the permission.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio521255 a = open();
        // With a rationale required, the screen shows an explanation dialog before asking.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(a, "Track", "Set as alarm sound");
        assertEquals("Storage permission is needed to save the sound. Allow?\nCancel\nOK", text(ShadowDialog.getLatestDialog()));
        AppHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        host.settle(100);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants first and then delivers the result, so the waiting action can continue and set
        // the alarm sound.
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSet(RingtoneManager.TYPE_ALARM, 1, "Alarm sound set");
    }

    @Test
    public void writeSettingsScreenIsAskedAndItsResultResumes() throws Exception {
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // With the write-settings operation refused, setting a sound first asks the user to open
        // the system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio521255 a = open();
        choose(a, "Track", "Set as notification sound");
        assertEquals("To set system sounds, allow this app to modify system settings.\nCancel\nOK", text(ShadowDialog.getLatestDialog()));
        AppHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        host.settle(100);
        // The settings screen is started for a result with request code 50 and a package URI for
        // this app.
        ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:net.callanor.quranmp3", screen.intent.getDataString());
        assertEquals(50, screen.requestCode);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the operation and then returning RESULT_OK resumes setting the sound.
        shadowOf(a).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, 1, "Notification sound set");
    }

    @Test
    public void refusals() throws Exception {
        // Each refusal shows a toast and starts no service.
        Audio521255 a = open();
        choose(a, "Live stream", "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(a, "Track", "Set as alarm sound");
        assertEquals("Can't set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone the entry is not offered, and a menu opened before is refused.
        longPress(a, "Track");
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        tap("Set as ringtone");
        assertEquals("This device has no phone, so ringtones can't be set", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        // A menu opened now leaves out the ringtone entry.
        assertFalse(longPress(a, "Track").contains("Set as ringtone"));
    }

    @Test
    public void failedCopyIsReported() throws Exception {
        Audio521255 a = open();
        // The server is stopped, so copying the track fails.
        host.server.stop();
        choose(a, "Track", "Set as ringtone");
        // The service's toast comes after its broadcast.
        host.settle(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        // Exactly one broadcast, ERROR, arrives, and no ringtone URI is stored.
        assertEquals(Arrays.asList(ERROR), broadcasts);
        assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The half-made MediaStore row goes away.
        assertEquals(Arrays.asList(insertedUri(1)), shadowOf(host.app.getContentResolver()).getDeletedUris());
    }

    // ---- sharing

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // Sharing from the menu and from rows: with nothing playing the app name is sent; a row
        // with tags adds album, artist, year and its URL; an asset row sends only its title; while
        // a song plays, the menu sends its title and URL without tags.
        Audio521255 a = openSaved();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Quran MP3", shared(a));
        choose(a, "Song", "Share");
        assertEquals("Listening to Song (Album, Artist, 1990) http://localhost:8765/track.wav", shared(a));
        choose(a, "Gone", "Share");
        assertEquals("Listening to Gone", shared(a));
        row(a, "Song").performClick();
        host.settle(5000, () -> host.service(AudioService.class).isPlaying());
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Song http://localhost:8765/track.wav", shared(a));
    }

    // ---- helpers

    private Audio521255 open() throws InterruptedException {
        // An empty intent is enough to open the list; it is ready once the "Live stream" row
        // shows.
        Audio521255 a = Robolectric.buildActivity(Audio521255.class, new Intent()).setup().get();
        host.settle(5000, () -> AppHost.findText(a.getWindow().getDecorView(), "Live stream") != null);
        return a;
    }

    /** Opens the list on a saved playlist: an asset that is gone and a remote song with its tags. */
    private Audio521255 openSaved() throws Exception {
        String json = "{'version':1,'expandedAt':" + System.currentTimeMillis() + ",'id':'Audio521255/playlist_0',"
                + "'className':'net.callanor.quranmp3.Audio521255','tracks':["
                + "{'type':'ASSET','url':'gone.wav','title':'Gone','description':'No longer in the assets'},"
                + "{'type':'URL','url':'http://localhost:8765/track.wav','title':'Song','artist':'Artist','album':'Album','year':'1990'}]}";
        // Written into the app's files folder before the activity is built, so the list loads this
        // playlist.
        Files.write(host.app.getFileStreamPath("Audio521255_playlist.json").toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        Audio521255 a = Robolectric.buildActivity(Audio521255.class, new Intent()).setup().get();
        host.settle(5000, () -> AppHost.findText(a.getWindow().getDecorView(), "Song") != null);
        return a;
    }

    /** Long-presses the row showing text and returns the entries of the menu that opens. */
    private List<String> longPress(Activity a, String text) {
        assertTrue(row(a, text).performLongClick());
        // The context menu is a framework AlertDialog; infoDialog waits for a support AlertDialog,
        // which tells the info dialog apart from this menu.
        return entries(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView());
    }

    private static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return entries;
    }

    private static View row(Activity a, String text) {
        View row = AppHost.findText(a.getWindow().getDecorView(), text);
        // The text view found is often not the row itself, so this climbs to the nearest
        // long-clickable parent.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps an entry of the open context menu. */
    private void tap(String entry) throws InterruptedException {
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The main looper is run to idle after the click, so work the menu posts has run before
        // the test checks anything.
        shadowOf(list).performItemClick(entries(list).lastIndexOf(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(Activity a, String row, String entry) throws InterruptedException {
        // The entry must be offered before it is tapped, so a missing entry fails here.
        assertTrue(longPress(a, row).contains(entry));
        tap(entry);
    }

    /** Waits for the track-info dialog and returns its text. */
    private String infoDialog() throws InterruptedException {
        host.settle(10000, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return text(ShadowDialog.getLatestDialog());
    }

    /**
     * After the toast shows, exactly one SET broadcast must have arrived, and the default sound of
     * that type must point at MediaStore row id.
     */
    private void assertSet(int type, int id, String toast) throws InterruptedException {
        host.settle(10000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(SET), broadcasts);
        broadcasts.clear();
        assertEquals(insertedUri(id), RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static Uri insertedUri(int id) {
        // MediaStore row URIs are the external audio content URI plus the row number, for example
        // "…/1" for id 1.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /** Collects what the service writes into the MediaStore row it adds as number id. */
    private ByteArrayOutputStream expectCopy(int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes the service writes through the content resolver to that URI are collected in out.
        shadowOf(host.app.getContentResolver()).registerOutputStream(insertedUri(id), out);
        return out;
    }

    private ContentValues insert(int index) {
        // Insert statements are kept in the order they ran, so index 0 is the first row added.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        return inserts.get(index).getContentValues();
    }

    private String shared(Activity a) {
        // Takes the next started activity, so each call checks a new share intent.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        // The trim drops the newline after the last text.
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

}
