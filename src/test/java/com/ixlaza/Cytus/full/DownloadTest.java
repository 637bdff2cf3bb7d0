/*
 * Covers the download screen that CytusStarter shows when no main expansion file is placed. Each
 * test gets a fresh AndroidHost. Most tests launch and settle, which starts CytusDownloaderService
 * with the notification target, binds it and lets its state reach the screen through the client
 * messenger. Tests then drive the screen by clicks or by calling the client callbacks directly,
 * and compare the views and the notification with the state that was sent.
 */
package com.ixlaza.Cytus.full;

import static com.ixlaza.Cytus.full.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Launching with no main expansion file: the download screen, with the downloader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * The expected status is taken from the downloader library's own string resource, so the
     * comparison holds whatever wording that resource has.
     */
    private final String unlicensed = host.app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed);

    /**
     * Settling before returning lets the service's first state reach the screen; without it the
     * views would still show the layout as first inflated.
     */
    private CytusStarter firstLaunch() throws InterruptedException {
        CytusStarter activity = host.launch();
        host.settle();
        return activity;
    }

    @Test
    public void firstLaunchShowsTheUnlicensedStateOnScreenAndInTheNotification() throws Exception {
        CytusStarter activity = firstLaunch();

        // After the first launch the service reports an unlicensed failure: the dashboard is
        // hidden and the button offers Resume.
        assertEquals(unlicensed, text(activity, R.id.statusText));
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals("Resume", text(activity, R.id.pauseButton));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification, which must carry the same unlicensed text as
        // the screen.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(unlicensed, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent reopens CytusStarter; NEW_TASK lets it start from outside an
        // activity, and CLEAR_TOP brings back a running copy instead of stacking a second one.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(host.app, CytusStarter.class), target.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, target.getFlags());
    }

    @Test
    public void pauseButtonSendsPauseOrContinueAndShowsTheStateThatComesBack() throws Exception {
        CytusStarter activity = firstLaunch();
        View button = activity.findViewById(R.id.pauseButton);

        // The label flips to Pause at once, with no settle between, so the button changes its own
        // text when clicked and does not wait for the service.
        button.performClick();
        assertEquals("Pause", text(activity, R.id.pauseButton));
        // The second click asks for a pause, and only after settling does the service's paused
        // state come back, turning the label to Resume.
        button.performClick();
        host.settle();
        assertEquals("Download paused", text(activity, R.id.statusText));
        assertEquals("Resume", text(activity, R.id.pauseButton));

        // A third click resumes; the service fails as unlicensed again, so the status returns to
        // that text with Resume shown.
        button.performClick();
        host.settle();
        assertEquals(unlicensed, text(activity, R.id.statusText));
        assertEquals("Resume", text(activity, R.id.pauseButton));
    }

    @Test
    public void cellularPanelResumesOverCellularOrOpensWifiSettings() throws Exception {
        CytusStarter activity = firstLaunch();
        // The state is fed straight to the client callback, without going through the service, to
        // bring up the cellular panel.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        View panel = activity.findViewById(R.id.approveCellular);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Resuming over cellular sets the service's download flags, and after settling the state
        // the service sends next hides the panel and shows unlicensed again.
        activity.findViewById(R.id.resumeOverCellular).performClick();
        host.settle();
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, host.service.get().getDownloadFlags());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(unlicensed, text(activity, R.id.statusText));

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        // The Wi-Fi button leaves the app for the system settings screen, seen as the next
        // activity the starter started.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void alarmStartsTheDownloadServiceAgain() {
        // There is no settle here: idling delivers the broadcast, and the started service stays
        // queued so the assertion can read it, where settle would have taken it off the queue.
        host.app.sendBroadcast(new Intent(host.app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new ComponentName(host.app, CytusDownloaderService.class), shadowOf(host.app).getNextStartedService().getComponent());
    }

    @Test
    public void screenFollowsTheStateAndShowsProgressInUnitsOf256Bytes() throws Exception {
        CytusStarter activity = firstLaunch();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // 3 GiB does not fit in an int, which ProgressBar uses, so the bar counts 256-byte units:
        // 3<<30 and 3<<29 shifted right by 8 give max 3<<22 and progress 3<<21, which is 50%.
        // 3<<29 bytes over 2^20 is 1536.00MB, 2.048 bytes per millisecond is 2048 bytes a second,
        // shown as 2.00 KB/s, and 3,900,000 ms is 65 minutes, shown as 1:05.
        activity.onDownloadProgress(new DownloadProgressInfo(3L << 30, 3L << 29, 3_900_000, 2.048f));
        assertEquals(3 << 22, bar.getMax());
        assertEquals(3 << 21, bar.getProgress());
        assertEquals("50%", text(activity, R.id.progressAsPercentage));
        assertEquals("1536.00MB / 3072.00MB", text(activity, R.id.progressAsFraction));
        assertEquals("2.00 KB/s", text(activity, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 1:05", text(activity, R.id.progressTimeRemaining));

        // A state of each case, then 1 where the dashboard, the cellular panel, the paused label,
        // an indeterminate bar show.
        int[][] cases = {
            {IDownloaderClient.STATE_IDLE, 1, 0, 0, 1},
            {IDownloaderClient.STATE_CONNECTING, 1, 0, 0, 1},
            {IDownloaderClient.STATE_DOWNLOADING, 1, 0, 0, 0},
            {IDownloaderClient.STATE_PAUSED_BY_REQUEST, 1, 0, 1, 0},
            {IDownloaderClient.STATE_PAUSED_ROAMING, 1, 0, 1, 0},
            {IDownloaderClient.STATE_FAILED, 0, 0, 1, 0},
            {IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, 0, 1, 1, 0},
            {99, 1, 0, 1, 1},
        };
        // One activity takes every state in turn, so each row also proves the views are reset from
        // whatever the previous state left. 99, a state with no case of its own, gets the
        // dashboard, Resume and an indeterminate bar.
        for (int[] c : cases) {
            activity.onDownloadStateChanged(c[0]);
            int[] shown = {activity.findViewById(R.id.downloaderDashboard).getVisibility() == View.VISIBLE ? 1 : 0,
                    activity.findViewById(R.id.approveCellular).getVisibility() == View.VISIBLE ? 1 : 0,
                    text(activity, R.id.pauseButton).equals("Resume") ? 1 : 0, bar.isIndeterminate() ? 1 : 0};
            // Comparing the two rows as strings puts all four flags in the failure message,
            // labelled with the state.
            assertEquals("state " + c[0], Arrays.toString(Arrays.copyOfRange(c, 1, 5)), Arrays.toString(shown));
        }

    }
}
