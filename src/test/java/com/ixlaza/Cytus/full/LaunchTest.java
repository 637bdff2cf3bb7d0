/*
 * Covers launches where the main expansion file is placed, from the CRC check to the start of the
 * engine's activity. Each test gets a fresh AndroidHost; launchWith places the file, optionally
 * sets the expected CRC meta-data, then launches and settles. A stored validation time newer than
 * the file, a matching CRC, an absent CRC or an earlier successful check all start the game. A
 * wrong or unparsable CRC leaves the failure screen and its dialog up. text and assertGameStarted
 * are also used by the other tests.
 */
package com.ixlaza.Cytus.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

/** Launching with the main expansion file present: the check, then the game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final AndroidHost host = new AndroidHost();

    /**
     * The cast to TextView means it only suits views that are or extend TextView, such as Button.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so this can be called once per started
     * activity; the starter must also be finishing, leaving the engine activity in its place.
     */
    static void assertGameStarted(CytusStarter activity) {
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * A null crc leaves the meta-data unset, which the starter treats as a check that passes.
     */
    private CytusStarter launchWith(byte[] data, String crc) throws Exception {
        host.placeMainExpansionFile(data);
        if (crc != null) host.setStarterMetaData("mainExpansionCRC32", crc);
        CytusStarter activity = host.launch();
        host.settle();
        return activity;
    }

    @Test
    public void validatedFileStartsTheGameAfterAFullStart() throws Exception {
        File file = host.placeMainExpansionFile(new byte[] {1});
        // The stored validation time, 2000, is later than the file's modified time of 1000 ms, so
        // the starter treats the file as already checked; commit writes it before the launch reads
        // it.
        file.setLastModified(1000);
        host.app.getSharedPreferences("CytusStarter", 0).edit().putLong("expansionValidateTimestamp", 2000).commit();
        final List<String> events = new ArrayList<String>();
        host.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { events.add("created"); }
            public void onActivityStarted(Activity a) { events.add("started"); }
            public void onActivityResumed(Activity a) { events.add("resumed"); }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });

        // No settle is needed because the game starts within setup, yet the callbacks show the
        // starter still went through create, start and resume.
        assertGameStarted(host.launch());
        assertEquals("[created, started, resumed]", events.toString());
    }

    @Test
    public void matchingCrcShowsProgressToTheFullSizeThenStartsTheGame() throws Exception {
        // 64 * 256 KiB is 16 MiB of random bytes, and the fixed seed gives the same data and CRC
        // on every run.
        byte[] data = new byte[64 * 256 * 1024];
        new Random(1).nextBytes(data);
        host.placeMainExpansionFile(data);
        CRC32 crc = new CRC32();
        crc.update(data);
        // The meta-data carries the CRC as a hex string, which Long.toHexString gives in lowercase
        // with no leading zeros.
        host.setStarterMetaData("mainExpansionCRC32", Long.toHexString(crc.getValue()));

        CytusStarter activity = host.launch();
        // Before settling, the check has only begun: the status reads as verifying and the button
        // is disabled.
        assertEquals("Verifying download", text(activity, R.id.statusText));
        assertFalse(activity.findViewById(R.id.pauseButton).isEnabled());
        host.settle();
        // After settling, progress reaches the full 16 MiB, shown as 16.00MB, with no time left;
        // the speed depends on the machine, so only its format is checked.
        assertEquals("16.00MB / 16.00MB", text(activity, R.id.progressAsFraction));
        assertEquals("100%", text(activity, R.id.progressAsPercentage));
        assertTrue(text(activity, R.id.progressAverageSpeed).matches("\\d+\\.\\d\\d KB/s"));
        assertEquals("Time remaining: 0:00", text(activity, R.id.progressTimeRemaining));
        assertEquals("Verification complete", text(activity, R.id.statusText));
        assertGameStarted(activity);

        // The second launch follows the first's success: no status view is inflated and the game
        // starts at once.
        CytusStarter next = host.launch();
        assertNull(next.findViewById(R.id.statusText));
        assertGameStarted(next);
    }

    /**
     * On failure the starter stays open, with an enabled Exit button and a Download Error dialog
     * that carries the same message as the status.
     */
    private static void assertFailureScreen(CytusStarter activity) {
        assertEquals("Verification failed", text(activity, R.id.statusText));
        assertTrue(activity.findViewById(R.id.pauseButton).isEnabled());
        assertEquals("Exit", text(activity, R.id.pauseButton));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Download Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Verification failed", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongCrcShowsTheFailureScreenWhoseExitsCloseIt() throws Exception {
        // 12345678 does not match the CRC of the single byte, so the check fails.
        CytusStarter activity = launchWith(new byte[] {1}, "12345678");
        assertFailureScreen(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The dialog's neutral button closes the starter once settling has run the work the click
        // set off.
        host.settle();
        assertTrue(activity.isFinishing());

        CytusStarter again = launchWith(new byte[] {1}, "12345678");
        // The Exit button on the screen itself finishes the starter at once, with no settle
        // between.
        again.findViewById(R.id.pauseButton).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void crcThatIsNotHexShowsTheFailureScreenFromTheUiThread() throws Exception {
        // "not hex" cannot be parsed as a CRC, which leads to the same failure screen by another
        // path.
        host.placeMainExpansionFile(new byte[] {1});
        host.setStarterMetaData("mainExpansionCRC32", "not hex");
        CytusStarter activity = host.launch();
        // The watcher is attached after launch, so it records only the changes made while
        // settling. The single entry is the test's own thread, which runs the main looper under
        // Robolectric, so the failure text is set on the UI thread even though settle runs
        // background work on other threads.
        final List<Thread> writers = new ArrayList<Thread>();
        ((TextView) activity.findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { writers.add(Thread.currentThread()); }
        });
        host.settle();

        assertFailureScreen(activity);
        assertEquals("[" + Thread.currentThread() + "]", writers.toString());
    }

    @Test
    public void noCrcCountsAsPassed() throws Exception {
        // No CRC meta-data means the file passes without a comparison.
        CytusStarter activity = launchWith(new byte[] {1}, null);
        assertEquals("Verification complete", text(activity, R.id.statusText));
        assertGameStarted(activity);
    }
}
