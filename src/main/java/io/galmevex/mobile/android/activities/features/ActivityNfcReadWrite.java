/*
 * Lets the user read a network configuration from an NFC tag, or write one to it, with the portal
 * service supplying the device password and doing the encryption and decryption. onCreate picks
 * the mode: write if the launch intent carries a "NetworkConfiguration" extra that Gson parses to
 * a non-null object, read otherwise. onResume turns on NFC reader mode and onPause turns it off.
 * Each detected tag shows the progress bar and starts a read or write job on a new thread. The
 * jobs report back through the manage* helpers, which post all view changes to the UI thread.
 */
package io.galmevex.mobile.android.activities.features;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;

import io.galmevex.mobile.android.R;
import io.galmevex.mobile.android.models.network.NetworkConfiguration;
import io.galmevex.mobile.android.services.NfcTagService;
import io.galmevex.mobile.android.services.UnitOfWork;
import io.galmevex.mobile.android.utils.TaskResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;

public class ActivityNfcReadWrite extends AppCompatActivity {

    private TextView mTvError;

    private ProgressBar mPbReadingProgressBar;
    private ConstraintLayout mNfcReadingPanel;

    private NfcAdapter mNfcAdapter;
    /**
     * Set only when onCreate parses a configuration from the extras; the write job passes it to
     * the portal for encryption.
     */
    private NetworkConfiguration mNetworkConfiguration;

    //NFC Service
    private NfcTagService mNfcTagService;
    /**
     * Fixed in onCreate; the reader callback checks it for every tag to choose between the read
     * and write job.
     */
    private boolean mIsModeRead = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_read_write);

        String title = "Read network configuration";
        Bundle extras = getIntent().getExtras();
        // With no extras, or no "NetworkConfiguration" string (getString gives null and Gson
        // returns null for null input), the activity stays in read mode.
        if(extras != null) {
            String jsonConfig = extras.getString("NetworkConfiguration");
            mNetworkConfiguration = new Gson().fromJson(jsonConfig, NetworkConfiguration.class);
            if(mNetworkConfiguration != null) {
                mIsModeRead = false;
                title = "Write network configuration";
            }
        }

        // Throws if the activity's theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);

        mPbReadingProgressBar = findViewById(R.id.pbReadingProgressBar);
        mNfcReadingPanel = findViewById(R.id.nfcReadingPanel);
        mTvError = findViewById(R.id.tvError);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume because onPause clears it; a null adapter means the device
        // has no NFC hardware.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) {
            Toast.makeText(this, "NFC must be enabled", Toast.LENGTH_LONG).show();
            // Returning skips enableReaderMode, so a finishing activity never registers for tags.
            finish();
            return;
        }

        NfcAdapter.ReaderCallback callback = createReaderCallback(this);
        // Reader mode sends tags straight to the callback while this activity is in the
        // foreground, and polls only NFC-A tags.
        mNfcAdapter.enableReaderMode(this, callback,NfcAdapter.FLAG_READER_NFC_A,Bundle.EMPTY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Reader mode must be turned off before the activity leaves the foreground; onResume
            // turns it on again.
            mNfcAdapter.disableReaderMode(this);
        }
        mNfcAdapter = null;
    }

    private NfcAdapter.ReaderCallback createReaderCallback(Activity activity){
        return tag -> {
            // Every detected tag replaces this field. Each job keeps the one set when it is
            // created, so a later tag does not change a job that is running.
            mNfcTagService = new NfcTagService(tag);
            // The progress display is requested before the job starts, so it appears even if the
            // job fails at once.
            manageStartProcess();

            if (mIsModeRead){
                new Thread(new ReadNetworkConfigurationJob()).start();
            }
            else {
                new Thread(new WriteNetworkConfigurationJob()).start();
            }

        };
    }

    /**
     * The manage* helpers may be called from the job threads, so they touch views only inside
     * runOnUiThread.
     */
    private void manageStartProcess() {
        runOnUiThread(() -> {
            showProgress(true);
            clearError();
        });
    }

    private void manageEndProcess() {
        runOnUiThread(() -> showProgress(false));
    }

    private void manageSuccess(String text) {
        runOnUiThread(() -> {
            showSuccess(text);
        });
    }

    private void manageError(String text) {
        runOnUiThread(() -> {
            showError(text);
        });
    }

    /**
     * The error code picks the message: 0 means the server was not reached, 401 and 403 mean an
     * ownership error, and 404 means an unknown device. Any other code, such as 500, gives "text
     * HttpCode: 500 Response: <message or null> Error: <throwable message or null>", which is
     * shown and logged.
     */
    private void manageError(String text, TaskResult taskResult) {
        runOnUiThread(() -> {
            switch (taskResult.getErrorCode()) {
                case 0:
                    showError(getString(R.string.error_contacting_galmevex_server));
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    showError(getString(R.string.error_device_ownership));
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    showError(getString(R.string.error_device_unknown));
                    break;
                default:
                    String sError = text +
                            " HttpCode: " + taskResult.getErrorCode() +
                            " Response: " + ((taskResult.getErrorMessage() == null) ? "null" : taskResult.getErrorMessage()) +
                            " Error: " + ((taskResult.getThrowable() != null) ? taskResult.getThrowable().getMessage() : "null");
                    showError(sError);
                    Log.e(ActivityNfcReadWrite.class.toString(), sError);
                    break;
            }
        });
    }

    /**
     * Steps run in order: fetch the device password, have the portal encrypt the configuration for
     * this serial number, then write both to the tag. The first failure shows its message and
     * stops the job. showError and showSuccess both hide the progress bar, so no separate end step
     * is needed.
     */
    class WriteNetworkConfigurationJob implements Runnable{
        private final NfcTagService mNfcTagService = ActivityNfcReadWrite.this.mNfcTagService;

        public void run() {
            TaskResult getDevicePasswordTask = UnitOfWork.getInstance().getPortalService().getDevicePassword(mNfcTagService.getSerialNumber());
            if (!getDevicePasswordTask.isSuccess()){
                manageError(getString(R.string.error_reading_device_password), getDevicePasswordTask);
                return;
            }

            TaskResult encryptDeviceConfiguration = UnitOfWork.getInstance().getPortalService().encryptDeviceConfiguration(mNfcTagService.getSerialNumber(), mNetworkConfiguration);
            if (!encryptDeviceConfiguration.isSuccess()){
                manageError(getString(R.string.error_encrypting_network_configuration), encryptDeviceConfiguration);
                return;
            }

            try {
                // Any exception here, including a failed byte[] cast, shows the same generic NFC
                // write error.
                mNfcTagService.writeNetworkConfig((byte[]) getDevicePasswordTask.getResult(), (byte[]) encryptDeviceConfiguration.getResult());
            } catch (Exception e) {
                manageError(getString(R.string.error_writing_nfc_move));
                return;
            }

            manageSuccess("Configuration successfully written on " + mNfcTagService.getSerialNumber());
        }
    }

    /**
     * Fetches the device password, reads the encrypted bytes from the tag with it, and has the
     * portal decrypt them. On success it opens ActivityNetworkConfigReadWrite with the decrypted
     * result as JSON and the tag's serial number.
     */
    class ReadNetworkConfigurationJob implements Runnable{
        private final NfcTagService mNfcTagService = ActivityNfcReadWrite.this.mNfcTagService;

        public void run() {
            TaskResult getDevicePasswordTask = UnitOfWork.getInstance().getPortalService().getDevicePassword(mNfcTagService.getSerialNumber());
            if (!getDevicePasswordTask.isSuccess()){
                manageError(getString(R.string.error_reading_device_password), getDevicePasswordTask);
                return;
            }

            try {

                byte[] encryptedData = mNfcTagService.readNetworkConfig((byte[]) getDevicePasswordTask.getResult());
                TaskResult result = UnitOfWork.getInstance().getPortalService().decryptDeviceConfiguration(mNfcTagService.getSerialNumber(), encryptedData);

                if (result.isSuccess()){
                    runOnUiThread( () -> {
                        Intent intent = new Intent(getBaseContext(), ActivityNetworkConfigReadWrite.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("NetworkConfiguration", new Gson().toJson(result.getResult()));
                        bundle.putString("DeviceSerialNumber", mNfcTagService.getSerialNumber());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    });
                    // This path never calls showSuccess, so the progress bar must be hidden here.
                    manageEndProcess();
                }
                else {
                    manageError(getString(R.string.error_decrypting_network_configuration), result);
                }

            } catch (IOException e) {
                manageError(getString(R.string.error_reading_nfc_move));
                e.printStackTrace();
            }
        }
    }

    /**
     * The same text view shows both errors and successes; only the color tells them apart.
     */
    private void showError(String text){
        mTvError.setTextColor(getColor(R.color.galmevexColorRed));
        mTvError.setText(text);
        showProgress(false);
    }

    private void showSuccess(String text){
        mTvError.setTextColor(getColor(R.color.galmevexColorGreen));
        mTvError.setText(text);
        showProgress(false);
    }

    /**
     * Only the text is cleared; the color stays until the next showError or showSuccess sets it.
     */
    private void clearError() {
        mTvError.setText("");
    }

    /**
     * Swaps the reading panel and the progress bar. For example, show=true hides the panel and
     * fades it to alpha 0, and shows the bar and fades it to 1. Visibility is set before the fade
     * and again when it ends, so both views finish in the requested state. The fade lasts the
     * platform's short animation time.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mNfcReadingPanel.setVisibility(show ? View.GONE : View.VISIBLE);
        mNfcReadingPanel.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mNfcReadingPanel.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        mPbReadingProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mPbReadingProgressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mPbReadingProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
