/*
 * Prints, step by step, what a user would see on launching the app, under Robolectric. It can
 * first place a main expansion file and an expected CRC taken from system properties. It then
 * launches and settles through AndroidHost, and prints the starter's progress views, any showing
 * dialog and the next started activity. Only when that activity is the engine's does it go on: it
 * sets the engine activity up, prints each UnityHelper result, shows and dismisses the progress
 * dialog, checks space against the real disk figures and copies one asset with AssetExtractor
 * until it reports the end.
 */
package com.ixlaza.Cytus.full;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start (see README): launches the app as a tap on its icon does, AndroidHost doing Android's
 * part, and prints what the screen shows. Once the game's activity runs, it plays the game
 * scripts' part: each UnityHelper job once, and one asset copied by AssetExtractor.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // Both properties default to empty, and an empty value skips its step below, so with
        // neither set the launch runs with no placed file and no CRC meta-data.
        String file = System.getProperty("start.file", "");
        String crc = System.getProperty("start.crc", "");
        if (!file.isEmpty()) host.placeMainExpansionFile(Files.readAllBytes(Paths.get(file)));
        if (!crc.isEmpty()) host.setStarterMetaData("mainExpansionCRC32", crc);

        // settle runs background work, started services and the main looper until nothing is left,
        // so the views printed below show the final state rather than the first frame.
        CytusStarter starter = host.launch();
        host.settle();
        for (int id : new int[] {R.id.statusText, R.id.progressAsFraction, R.id.progressAsPercentage,
                R.id.progressAverageSpeed, R.id.progressTimeRemaining, R.id.pauseButton}) {
            TextView view = starter.findViewById(id);
            // A view is absent when the starter set no layout, as when it goes straight to the
            // game, and such ids are skipped rather than failing.
            if (view == null) continue;
            System.out.println(starter.getResources().getResourceEntryName(id) + ": " + view.getText() + (view.isShown() ? "" : " (hidden)"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        // getNextStartedActivity takes the intent off Robolectric's queue, so it is read once and
        // kept in next.
        Intent next = shadowOf(starter).getNextStartedActivity();
        System.out.println("started activity: " + (next == null ? "none" : next.getComponent().getClassName()));
        // Everything after this needs the engine activity, so any other outcome, such as the
        // download screen, ends the run here.
        if (next == null || !next.getComponent().getClassName().equals(UnityPlayerNativeActivity.class.getName())) return;

        Robolectric.buildActivity(UnityPlayerNativeActivity.class, next).setup();
        System.out.println("getPackageName: " + UnityHelper.getPackageName());
        System.out.println("getVersionCode: " + UnityHelper.getVersionCode());
        System.out.println("getOtherAssetBundlePath: " + UnityHelper.getOtherAssetBundlePath());
        System.out.println("getImageAssetBundlePath: " + UnityHelper.getImageAssetBundlePath());
        System.out.println("getPublicKey: " + UnityHelper.getPublicKey());
        System.out.println("getVibrator: " + UnityHelper.getVibrator());
        System.out.println("getTextureCompressionFormat: " + UnityHelper.getTextureCompressionFormat());
        System.out.println("isFullVersion: " + UnityHelper.isFullVersion());
        UnityHelper.showProgressDialog("Loading");
        // Idling the main looper after each dialog call lets the work the call posts run before
        // the dialog is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        System.out.println("showProgressDialog: showing " + progress.isShowing() + ", cancelable " + shadowOf(progress).isCancelable());
        UnityHelper.dismissProgressDialog();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dismissProgressDialog: showing " + progress.isShowing());

        // The device reports the real free space of the folder that stands for external storage.
        File storage = Environment.getExternalStorageDirectory();
        // registerStats takes counts of blocks for total, free and available space, so each byte
        // figure is divided by the shadow's block size.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        System.out.println("checkSpace: " + UnityHelper.checkSpace("image.unity3d", "other.unity3d"));

        File copy = new File(host.app.getFilesDir(), "other.unity3d");
        AssetExtractor extractor = new AssetExtractor("other.unity3d", copy.getPath());
        System.out.print("AssetExtractor: ready " + extractor.isReady() + ", iterate");
        int length;
        // iterate returns how many bytes each call copied; the loop prints every return and stops
        // at the first value of zero or less, which UnityHelperTest shows the extractor keeps
        // returning once the copy is finished.
        do {
            length = extractor.iterate();
            System.out.print(" " + length);
        } while (length > 0);
        System.out.println(", copied " + copy.length() + " bytes to " + copy);
    }
}
