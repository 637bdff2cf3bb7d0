/*
 * Calls UnityHelper's static methods as the game's scripts do, with an AndroidHost for the app and
 * the engine activity set up. Tests cover package and version data, the expansion bundle paths and
 * their link to the starter's check, and the texture format chosen from GL extensions. They also
 * cover the full-version flag tied to the device, the progress dialog, the free-space check and
 * AssetExtractor's copy of an asset. Fields initialise in order, so the host exists before the
 * engine activity is built.
 */
package com.ixlaza.Cytus.full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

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

import gpu.ShadowGLES20;

/** What the game's scripts call, from inside the engine's activity. */
@RunWith(RobolectricTestRunner.class)
public class UnityHelperTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * The engine activity is set up for every test; the helper is exercised while it runs, and its
     * preferences hold the full-version value.
     */
    private final UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

    /**
     * Builds the expected path under external storage's Android/obb folder for this package.
     */
    private static String obb(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.ixlaza.Cytus.full/" + name).getPath();
    }

    @Test
    public void packageVersionCodeVibratorAndPublicKey() throws Exception {
        assertEquals("com.ixlaza.Cytus.full", UnityHelper.getPackageName());
        // 1 is the manifest's versionCode, which also names the default bundle files below.
        assertEquals(1, UnityHelper.getVersionCode());
        assertSame(host.app.getSystemService(Context.VIBRATOR_SERVICE), UnityHelper.getVibrator());
        // The public key comes from CytusStarter's meta-data, so it is null until the host sets
        // it.
        assertNull(UnityHelper.getPublicKey());
        host.setStarterMetaData("publicKey", "KEY");
        assertEquals("KEY", UnityHelper.getPublicKey());
    }

    @Test
    public void bundlePathsFollowTheExpansionVersionAndTheMainOneIsWhatTheStarterChecks() throws Exception {
        // The main file is the "other" bundle and the patch file the "image" bundle, both at
        // version 1 by default.
        assertEquals(obb("main.1.com.ixlaza.Cytus.full.obb"), UnityHelper.getOtherAssetBundlePath());
        assertEquals(obb("patch.1.com.ixlaza.Cytus.full.obb"), UnityHelper.getImageAssetBundlePath());

        // An integer expansionVersion in the starter's meta-data replaces the version in both
        // names.
        host.setStarterMetaData("expansionVersion", 7);
        assertEquals(obb("main.7.com.ixlaza.Cytus.full.obb"), UnityHelper.getOtherAssetBundlePath());
        assertEquals(obb("patch.7.com.ixlaza.Cytus.full.obb"), UnityHelper.getImageAssetBundlePath());

        // Placing one byte at the main bundle path and launching with no CRC starts the game, so
        // the starter checks the same file the helper names.
        File main = new File(UnityHelper.getOtherAssetBundlePath());
        main.getParentFile().mkdirs();
        Files.write(main.toPath(), new byte[] {1});
        CytusStarter starter = host.launch();
        host.settle();
        LaunchTest.assertGameStarted(starter);
    }

    @Test
    public void textureFormatPrefersAtcThenPvrtcElseDxt() {
        // ATC and PVRTC are both listed here and ATC wins; dropping ATC gives pvr, and a list with
        // only s3tc gives dxt.
        ShadowGLES20.setExtensions("GL_OES_rgb8_rgba8 GL_IMG_texture_compression_pvrtc GL_AMD_compressed_ATC_texture");
        assertEquals("atc", UnityHelper.getTextureCompressionFormat());
        ShadowGLES20.setExtensions("GL_OES_rgb8_rgba8 GL_IMG_texture_compression_pvrtc");
        assertEquals("pvr", UnityHelper.getTextureCompressionFormat());
        ShadowGLES20.setExtensions("GL_EXT_texture_compression_s3tc");
        assertEquals("dxt", UnityHelper.getTextureCompressionFormat());
    }

    @Test
    public void fullVersionIsStoredSealedForThisDeviceOnly() {
        assertFalse(UnityHelper.isFullVersion());
        UnityHelper.setFullVersion();
        assertTrue(UnityHelper.isFullVersion());
        // The value is stored in the engine activity's own preferences under CytusVersion; it must
        // be non-empty and must not show the package name in plain text.
        String stored = game.getPreferences(Context.MODE_PRIVATE).getString("CytusVersion", "");
        assertFalse(stored.isEmpty() || stored.contains("com.ixlaza.Cytus"));

        // Changing ANDROID_ID makes the same stored value fail, so it is tied to the device id.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "another device");
        assertFalse(UnityHelper.isFullVersion());
    }

    @Test
    public void progressDialogShowsChangesTextAndDismisses() {
        // Each dialog call is followed by idling the main looper, so the work it posts runs before
        // the checks.
        UnityHelper.showProgressDialog("Loading");
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Cytus", shadowOf(dialog).getTitle().toString());
        assertEquals("Loading", shadowOf(dialog).getMessage().toString());

        UnityHelper.showProgressDialog("Saving");
        shadowOf(Looper.getMainLooper()).idle();
        // A second show reuses the open dialog and only replaces its message.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Saving", shadowOf(dialog).getMessage().toString());

        UnityHelper.dismissProgressDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void spaceMustExceedBothAssetsWithOneMegabyteKept() {
        File storage = Environment.getExternalStorageDirectory();
        // reserve is one megabyte counted in the shadow's blocks, and registerStats takes block
        // counts for total, free and available space.
        int reserve = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(storage, 10000, reserve + 1, reserve + 1);
        // With one block above the reserve the two test assets pass, while naming a missing asset
        // fails whatever the space.
        assertTrue(UnityHelper.checkSpace("image.unity3d", "other.unity3d"));
        assertFalse(UnityHelper.checkSpace("image.unity3d", "missing.unity3d"));

        ShadowStatFs.registerStats(storage, 10000, reserve, reserve);
        // With exactly the reserve free, the same assets fail, since nothing is left for them
        // beyond the kept megabyte.
        assertFalse(UnityHelper.checkSpace("image.unity3d", "other.unity3d"));
    }

    @Test
    public void assetExtractorCopiesAnAssetByteForByte() throws Exception {
        File copy = new File(game.getFilesDir(), "copy");
        AssetExtractor extractor = new AssetExtractor("other.unity3d", copy.getPath());
        assertTrue(extractor.isReady());
        // The expected bytes are read from the test asset itself, so the copy is compared with its
        // source.
        byte[] asset = Files.readAllBytes(Paths.get("src/test/assets/other.unity3d"));
        // The first iterate copies the whole test asset and returns its length; the next call
        // returns zero or less to mark the end.
        assertEquals(asset.length, extractor.iterate());
        assertTrue(extractor.iterate() <= 0);
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        // The finished copy holds no descriptor of its file and keeps reporting the end.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            // The loop lists this process's open descriptors through /proc on Linux and checks
            // that none resolves to the copy, so the output file was closed at the end.
            assertNotEquals(copy.getCanonicalPath(), descriptor.getCanonicalPath());
        }
        assertTrue(extractor.iterate() <= 0);

        // A missing asset leaves the extractor not ready.
        assertFalse(new AssetExtractor("missing.unity3d", copy.getPath()).isReady());
    }
}
