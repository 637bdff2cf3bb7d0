/*
 * Launch activity that makes sure the main expansion file is present and checked before handing
 * over to the Unity player activity. onCreate first asks the downloader library to start a
 * download when the file is missing, showing a progress screen that talks to the download service
 * through a client stub connected in onStart and disconnected in onStop. Once the file exists, a
 * CRC32 check runs in a background ValidateTask, unless a saved timestamp shows the file has not
 * changed since its last passing check. A passing check records the timestamp and starts the game;
 * a failing one leaves only an exit.
 */
package com.ixlaza.Cytus.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.LicenseChecker;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.CRC32;

public class CytusStarter extends Activity implements IDownloaderClient {

    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private ProgressBar mPB;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Created only in initializeDownloadUI, so it stays null when the game starts without the
     * download screen; onStart and onStop check for that.
     */
    private IStub mDownloaderClientStub;
    /**
     * Set only once the service connects in onServiceConnected; the button handlers send their
     * commands through it.
     */
    private IDownloaderService mRemoteService;
    private int mState;
    /**
     * True when the pause button currently means resume; setButtonPausedState keeps it in step
     * with the label.
     */
    private boolean mStatePaused;
    private View mDashboard;
    private View mCellMessage;
    /**
     * Held so onDestroy can cancel a running check; startGame clears it.
     */
    private ValidateTask mValidateTask;
    private LicenseChecker mChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (!expansionFilesDelivered()) {
                // Start downloading and display UI.
                Intent notifier_intent = new Intent(this, getClass());
                // NEW_TASK with CLEAR_TOP lets the intent opened from the download notification
                // bring back this activity rather than stack another copy above it.
                notifier_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Intent launchIntent = this.getIntent();
                // Copying the launch categories gives the notification intent the same categories
                // as the intent that launched this activity.
                Set<String> categories = launchIntent.getCategories();
                if (null != categories) {
                    for (String category : categories) {
                        notifier_intent.addCategory(category);
                    }
                }
                // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent and
                // refreshes its contents on each launch.
                PendingIntent pending_intent = PendingIntent.getActivity(this, 0, notifier_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                int start_result = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pending_intent, CytusDownloaderService.class);
                
                // Any result other than NO_DOWNLOAD_REQUIRED shows the download screen and defers
                // checking until onDownloadStateChanged reports STATE_COMPLETED.
                if (start_result != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    initializeDownloadUI();
                    return;
                }
            }
            // Reached when the file exists or the library reports nothing to download; a file that
            // fails this test goes to validateFiles, whose task returns false for a missing file
            // unless no checksum is configured.
            if (expansionFilesValidated()) {
                // Validated and ready to start game. Otherwise, validate in AsyncTask
                startGame();
            }
            else {
                // The views must exist before validateFiles, because ValidateTask.onPreExecute
                // writes to them.
                initializeDownloadUI();
                validateFiles();
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Any failed package look-up ends the activity.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStart() {
        if (mDownloaderClientStub != null) {
            // Binding the stub lets state and progress callbacks reach this activity while it is
            // visible.
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mChecker != null) mChecker.onDestroy();
        // Cancelling with interruption lets checkFile's read loop stop at its next isCancelled
        // test.
        if ((mValidateTask != null) && !mValidateTask.isCancelled()) mValidateTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy carries commands to the service; handing it the stub's messenger tells the
        // service where to send state and progress updates.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // setState rewrites the status text only when the state has changed.
        setState(newState);
        boolean show_dashboard = true;
        boolean show_cell_message = false;
        boolean paused_download = false;
        boolean indeterminate = true;

        // Each case picks dashboard and cellular-prompt visibility, whether the button means
        // resume, and whether the bar is indeterminate; for example,
        // STATE_PAUSED_NEED_CELLULAR_PERMISSION hides the dashboard, shows the cellular prompt and
        // switches the button to resume.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                paused_download = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                show_dashboard = true;
                paused_download = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused_download = false;
                show_dashboard = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused_download = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused_download = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // On completion the views are left as they are and the CRC check takes over, so
                // the game starts only after validation.
                validateFiles();
                return;
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused_download = true;
                show_dashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                show_dashboard = false;
                paused_download = true;
                indeterminate = false;
                show_cell_message = true;
                break;
            // Unknown states show an indeterminate bar with the button in resume mode.
            default:
                paused_download = true;
                indeterminate = true;
                show_dashboard = true;
                break;
        }

        int new_dashboard = show_dashboard ? View.VISIBLE : View.GONE;
        // Visibility is set only when it differs, so views that already match are left untouched.
        if (mDashboard.getVisibility() != new_dashboard) {
            mDashboard.setVisibility(new_dashboard);
        }
        int new_message = show_cell_message ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != new_message) {
            mCellMessage.setVisibility(new_message);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused_download);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Both byte counts are shifted right by 8, which divides them by 256, so totals up to
        // about 549 GB fit ProgressBar's int range; for example, 1,048,576 total bytes gives a
        // maximum of 4096.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses the full long values; for example, 300 of 1200 bytes gives 25%.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

    /**
     * The version code comes from the activity's "expansionVersion" meta-data and falls back to
     * the package versionCode when that entry or the whole bundle is missing; the library helpers
     * turn it into the expected file name and then its full save path.
     */
    private String getExpansionFilePath(boolean is_main) throws PackageManager.NameNotFoundException {
        ActivityInfo activity_info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        PackageInfo package_info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        int version_code = 0;
        if (activity_info.metaData == null) {
            version_code = package_info.versionCode;
        }
        else {
            version_code = activity_info.metaData.getInt("expansionVersion", package_info.versionCode);
        }
        String file_name = Helpers.getExpansionAPKFileName(this, is_main, version_code);
        return Helpers.generateSaveFileName(this, file_name);
    }

    /**
     * Only the main file's existence is tested; no patch file is looked at.
     */
    private boolean expansionFilesDelivered() throws PackageManager.NameNotFoundException {
        File main_file = new File(getExpansionFilePath(true));
        return main_file.exists();
    }

    /**
     * Passes when the file's modification time is no later than the last successful check; for
     * example, a file modified at 1000 ms with a stored 2000 passes, while the default stored 0
     * fails any existing file.
     */
    private boolean expansionFilesValidated() throws PackageManager.NameNotFoundException {
        long last_validate = getPreferences(MODE_PRIVATE).getLong("expansionValidateTimestamp", 0);
        File exp_file = new File(getExpansionFilePath(true));
        return exp_file.exists() && exp_file.lastModified() <= last_validate;
    }

    /**
     * commit writes synchronously, so the timestamp is stored before startGame finishes the
     * activity.
     */
    private void updateValidateTimestamp() {
        SharedPreferences preference = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("expansionValidateTimestamp", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * A new task is built on each call, since an AsyncTask can execute only once; doInBackground
     * ignores the Object argument.
     */
    private void validateFiles() {
        mValidateTask = new ValidateTask();
        mValidateTask.execute(new Object());
    }

    private void initializeDownloadUI() {
        // Creating the stub here, during onCreate, lets the following onStart connect it to
        // CytusDownloaderService.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, CytusDownloaderService.class);
        setContentView(R.layout.downloader_ui);
        mPB = (ProgressBar) findViewById(R.id.progressBar);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
        mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        mAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
        mTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mPauseButton = (Button) findViewById(R.id.pauseButton);
        mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        // The label flips at once instead of waiting for the service's next state callback.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mStatePaused) mRemoteService.requestContinueDownload();
                else mRemoteService.requestPauseDownload();
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Granting cellular use sets the service flag and resumes the download, then hides the
        // prompt without waiting for a state change.
        Button resume_on_cell = (Button) findViewById(R.id.resumeOverCellular);
        resume_on_cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int string_res = paused ? R.string.text_button_resume : R.string.text_button_pause;
        mPauseButton.setText(string_res);
    }

    /**
     * The text comes from the library's mapping of a state to a string resource.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Clearing the task leaves onDestroy nothing to cancel; the native Unity activity is used on
     * Gingerbread and later and the Java one before it, and finish removes this launcher from the
     * back stack.
     */
    private void startGame() {
        mValidateTask = null;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            intent = new Intent(this, UnityPlayerNativeActivity.class);
        else
            intent = new Intent(this, UnityPlayerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs the CRC32 check off the main thread and publishes DownloadProgressInfo, so
     * onDownloadProgress can show the check's progress on the download screen; the fields keep the
     * speed estimate between reads.
     */
    private class ValidateTask extends AsyncTask<Object, DownloadProgressInfo, Boolean> {
        /**
         * Weight of each new speed sample in the exponential moving average.
         */
        final float SMOOTHING_FACTOR = 0.005f;
        float averageSpeed = 0.0f;
        long totalBytesRemaining;
        long timeRemaining;
        long startTime;
        long totalFileSize;

        @Override
        protected void onPreExecute() {
            mDashboard.setVisibility(View.VISIBLE);
            mCellMessage.setVisibility(View.GONE);
            mStatusText.setText(R.string.text_verifying_download);
            mPauseButton.setEnabled(false);
            super.onPreExecute();
        }

        /**
         * Reads the file in 256 KB chunks, updating the checksum and the remaining byte count for
         * each chunk, and stops early if the task is cancelled.
         */
        private boolean checkFile(File file, long check_sum) throws IOException {
            Log.d("CytusStarter", "Checking " + file.getName());
            InputStream stream = new FileInputStream(file);
            byte[] buffer = new byte[256 * 1024];
            CRC32 crc = new CRC32();

            int length;
            try {
                while ((length = stream.read(buffer)) > 0 && !isCancelled()) {
                    crc.update(buffer, 0, length);
                    totalBytesRemaining -= length;
                    long currentTime = SystemClock.uptimeMillis();
                    long timePassed = currentTime - startTime;
                    // A speed sample needs time to have passed since the start.
                    if (timePassed > 0) {
                        // A sample is the bytes read so far divided by the milliseconds since the
                        // start, so speed is in bytes per ms; for example, 2,097,152 bytes after
                        // 1000 ms gives about 2097.
                        float currentSpeedSample = ((float) (totalFileSize - totalBytesRemaining) / (float) timePassed);
                        // The first sample seeds the average, and each later sample moves it by
                        // 0.5%; with an average of 2000 and a sample of 3000, the new average is
                        // 2005.
                        if (0.0f != averageSpeed) {
                            averageSpeed = (SMOOTHING_FACTOR * currentSpeedSample) + ((1 - SMOOTHING_FACTOR) * averageSpeed);
                        }
                        else {
                            averageSpeed = currentSpeedSample;
                        }
                        // Bytes left divided by bytes per ms gives milliseconds; for example,
                        // 1,000,000 bytes at 2000 gives 500.
                        timeRemaining = (long) (totalBytesRemaining / averageSpeed);
                        // Arguments are total, progress, time remaining and speed, which are the
                        // fields onDownloadProgress reads.
                        publishProgress(new DownloadProgressInfo(totalFileSize, totalFileSize - totalBytesRemaining, timeRemaining, averageSpeed));
                    }
                }
            }
            finally {
                // Closing in finally releases the file even when a read throws.
                stream.close();
            }

            // CRC32.getValue yields the unsigned 32-bit sum in a long, which matches the form of
            // the parsed hex value.
            return crc.getValue() == check_sum;
        }

        @Override protected Boolean doInBackground(Object... params) {
            boolean result = false;
            try {
                CytusStarter act = CytusStarter.this;
                ActivityInfo activity_info = act.getPackageManager().getActivityInfo(act.getComponentName(), PackageManager.GET_META_DATA);
                
                // With no meta-data, or with no "mainExpansionCRC32" entry, there is nothing to
                // compare against, so the file counts as valid without being read.
                if (activity_info.metaData == null) return true;
                String crc_string = activity_info.metaData.getString("mainExpansionCRC32");
                if (crc_string == null) return true;
                
                // The entry is read as hex; for example, "1a2b3c4d" parses to 439041101, and a
                // malformed entry throws and leaves result false.
                long main_crc = Long.parseLong(crc_string, 16);

                File main_file = new File(act.getExpansionFilePath(true));
                if (!main_file.exists()) return false;
                // Totals are set before checkFile, so its progress arithmetic starts from zero
                // bytes read.
                totalFileSize = main_file.length();
                totalBytesRemaining = totalFileSize;
                startTime = SystemClock.uptimeMillis();
                result = checkFile(main_file, main_crc);
            }
            catch (Exception e) {
                // Any exception, such as a read error, leaves result false, so the failure path
                // runs.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(DownloadProgressInfo... values) {
            // Runs on the main thread, so the shared progress views can be updated directly.
            onDownloadProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Storing the time first lets the next launch skip the check while the file stays
                // unchanged.
                updateValidateTimestamp();
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(R.string.text_verification_complete);
                mPauseButton.setEnabled(false);
                startGame();
            }
            else {
                mStatusText.setText(R.string.text_verification_failed);
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                // The pause button is re-enabled and rewired to exit, since there is no download
                // to resume.
                mPauseButton.setEnabled(true);
                mPauseButton.setText(R.string.text_button_exit);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                AlertDialog.Builder alert_dialog = new AlertDialog.Builder(CytusStarter.this);
                alert_dialog.setTitle("Download Error");
                alert_dialog.setMessage(R.string.text_verification_failed);
                alert_dialog.setNeutralButton(R.string.text_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert_dialog.show();
            }
            super.onPostExecute(result);
        }
    }

}
