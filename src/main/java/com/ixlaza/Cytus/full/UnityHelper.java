package com.ixlaza.Cytus.full;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class UnityHelper {

    private static final String VERSION_KEY = "CytusVersion";
    private static final String FULL_STRING = "com.ixlaza.Cytus.full";
    private static final String FREE_STRING = "com.ixlaza.Cytus.free";
    
    private static final byte[] SALT = new byte[]{
        (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
        (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0
    };

    /**
     * Shared across calls and used only inside runOnUiThread blocks; null means no dialog is
     * showing.
     */
    private static ProgressDialog dialog = null;

    public static String getPackageName() {
        return UnityPlayer.currentActivity.getPackageName();
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getVersionCode() {
        int version_code = 0;
        try {
            Activity activity = UnityPlayer.currentActivity;
            PackageManager package_manager = activity.getPackageManager();
            PackageInfo package_info = package_manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            version_code = package_info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_code;
    }

    /**
     * Names CytusStarter explicitly because currentActivity is the Unity activity, so the
     * "expansionVersion" meta-data is read from the launcher whichever activity is current; a
     * failed look-up returns null.
     */
    public static String getExpansionFilePath(boolean is_main) {
        try {
            Activity activity = UnityPlayer.currentActivity;
            PackageManager package_manager = activity.getPackageManager();
            
            ComponentName component_name = new ComponentName(activity, CytusStarter.class);
            ActivityInfo activity_info = package_manager.getActivityInfo(component_name, PackageManager.GET_META_DATA);
            PackageInfo package_info = package_manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            
            int version_code = 0;
            if (activity_info.metaData == null) {
                version_code = package_info.versionCode;
            }
            else {
                version_code = activity_info.metaData.getInt("expansionVersion", package_info.versionCode);
            }

            String file_name = Helpers.getExpansionAPKFileName(activity, is_main, version_code);
            return Helpers.generateSaveFileName(activity, file_name);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image bundle is the patch file (is_main false), and the other bundle is the main file.
     */
    public static String getImageAssetBundlePath() {
        return getExpansionFilePath(false);
    }

    public static String getOtherAssetBundlePath() {
        return getExpansionFilePath(true);
    }

    public static String getPublicKey() {
        return CytusDownloaderService.readPublicKeyFromMeta(UnityPlayer.currentActivity);
    }

    public static Vibrator getVibrator() {
        return (Vibrator) UnityPlayer.currentActivity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Tests for ATC, then PVRTC, and falls back to "dxt" when neither is listed; glGetString needs
     * a current GL context on the calling thread.
     */
    public static String getTextureCompressionFormat() {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions.contains("GL_AMD_compressed_ATC_texture"))
            return "atc";
        else if (extensions.contains("GL_IMG_texture_compression_pvrtc"))
            return "pvr";
        else
            return "dxt";
    }

    private static PreferenceObfuscator getPreferenceObfuscator(Activity activity) {
        String device_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(SALT, activity.getPackageName(), device_id);
        PreferenceObfuscator pref = new PreferenceObfuscator(activity.getPreferences(Context.MODE_PRIVATE), obfuscator);
        return pref;
    }

    /**
     * A missing or undecodable value falls back to FREE_STRING, so anything other than the exact
     * full string counts as not full.
     */
    public static boolean isFullVersion() {
        PreferenceObfuscator pref = getPreferenceObfuscator(UnityPlayer.currentActivity);
        String value = pref.getString(VERSION_KEY, FREE_STRING);
        return FULL_STRING.equals(value);
    }

    public static void setFullVersion() {
        PreferenceObfuscator pref = getPreferenceObfuscator(UnityPlayer.currentActivity);
        pref.putString(VERSION_KEY, FULL_STRING);
        pref.commit();
    }

    /**
     * The first call creates an indeterminate dialog that cannot be cancelled; later calls only
     * change its message until dismissProgressDialog clears it.
     */
    public static void showProgressDialog(final String message) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setMessage(message);
                }
                else {
                    dialog = ProgressDialog.show(UnityPlayer.currentActivity, "Cytus", message, true, false);
                }
            }
        });
    }

    public static void dismissProgressDialog() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    /**
     * openFd works only for assets stored uncompressed in the APK; a compressed asset throws
     * IOException, which checkSpace treats as not enough space.
     */
    private static long getAssetLength(String asset_name) throws IOException {
        AssetManager asset_manager = UnityPlayer.currentActivity.getAssets();
        AssetFileDescriptor asset_file_descriptor = asset_manager.openFd(asset_name);
        long length = asset_file_descriptor.getLength();
        asset_file_descriptor.close();
        return length;
    }

    /**
     * Free space is available blocks times block size, less a 1 MB margin, and must exceed the two
     * assets' combined sizes; for example, 100 MB free leaves 99 MB, which is enough for 60 MB
     * plus 30 MB.
     */
    public static boolean checkSpace(String image_name, String other_name) {
        boolean is_enough = false;
        try {
            StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Casting to long before multiplying keeps the product from overflowing int.
            long available_space = (long)statfs.getAvailableBlocks() * statfs.getBlockSize();
            available_space -= 1024 * 1024;
            long compressed_space = 0;
            compressed_space += getAssetLength(image_name);
            compressed_space += getAssetLength(other_name);
            is_enough = (available_space > compressed_space);
        }
        catch (IOException e) {
            Log.d("Cytus", "IO exception occurs when checking space: " + e.toString());
        }
        return is_enough;
    }

}
