/*
 * Shows a form for a device's network settings (Wi‑Fi SSID and authentication, static or dynamic
 * IP, cloud or on‑premise server) and hands the result, as JSON, to the NFC activity that writes
 * it. onCreate finds the views, wires the listeners, applies the defaults and then, if a JSON
 * configuration arrives in the intent extras, fills the form and opens it read‑only. Spinner and
 * radio‑button listeners show and hide fields, and validation and generation read that visibility
 * state back. Reader mode on the NFC adapter is on only between onResume and onPause.
 */
package io.galmevex.mobile.android.activities.features;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import io.galmevex.mobile.android.R;
import io.galmevex.mobile.android.models.network.NetworkConfiguration;
import io.galmevex.mobile.android.models.network.WiFiAuthenticationEapPhase2;
import io.galmevex.mobile.android.models.network.WiFiAuthenticationEapPhase2Enum;
import io.galmevex.mobile.android.models.network.WiFiAuthenticationType;
import io.galmevex.mobile.android.models.network.WiFiAuthenticationTypeEnum;
import io.galmevex.mobile.android.services.UnitOfWork;
import io.galmevex.mobile.android.services.network.WiFiAuthenticationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivityNetworkConfigReadWrite extends AppCompatActivity {
    /**
     * Fetched again in every onResume and cleared in onPause, so it is non‑null only while the
     * activity is in the foreground on a device that has NFC.
     */
    private NfcAdapter mNfcAdapter;
    private EditText etDeviceSerialNumber, etWiFiSSID, etWiFiPassword, etWiFiUsername, etIP, etMask, etGateway, etDNS, etServer;
    private TextInputLayout tilWiFiSSID, tilWiFiPassword, tilWiFiUsername, tilServer, tilIP, tilMask, tilGateway, tilDNS, tilDeviceSerialNumber;
    private TextView tvWiFiEapPhase2;
    private Spinner spWiFiAuthenticationType, spWiFiEapPhase2;
    private RadioButton rbCloud, rbOnPremise, rbIPStatic, rbIPDynamic;
    /**
     * Groups used by validateInputs: txtETs must be non‑empty when visible, ipETs must hold an
     * IPv4 address when visible.
     */
    private List<EditText> txtETs, ipETs;
    private Button bWriteConfig, bEditConfig;
    private NetworkConfiguration mNetworkConfiguration;
    /**
     * Shown read‑only in the serial number field; only set from the intent extras.
     */
    private String mDeviceSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_read_write);
        Objects.requireNonNull(getSupportActionBar())
                .setTitle("Network configuration");

        // Views must be looked up before createListeners attaches listeners and adapters to them.
        retrieveControls();
        createListeners();

        // Runs after the listeners exist, so checking rbIPDynamic and rbCloud fires their
        // listeners and hides the static IP fields and the server field.
        setDefaultConfiguration();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String jsonConfig = extras.getString("NetworkConfiguration");
            // With no "NetworkConfiguration" extra the string is null, Gson returns null, and the
            // else branch opens an empty form for editing.
            mNetworkConfiguration = new Gson().fromJson(jsonConfig, NetworkConfiguration.class);
            mDeviceSerialNumber = extras.getString("DeviceSerialNumber");

            if (mNetworkConfiguration != null) {
                // A received configuration overrides the defaults and is first shown read‑only;
                // the edit button unlocks it.
                fillConfiguration();
                setEditMode(false);
            } else {
                setEditMode(true);
            }
        } else {
            setEditMode(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Devices without NFC have no adapter
        if (mNfcAdapter != null) {
            // FLAG_READER_NFC_A limits polling to NFC‑A tags while this activity is in the
            // foreground.
            mNfcAdapter.enableReaderMode(this, createReaderCallback(this),
                    NfcAdapter.FLAG_READER_NFC_A, Bundle.EMPTY);
        }
    }

    private NfcAdapter.ReaderCallback createReaderCallback(ActivityNetworkConfigReadWrite activity) {
        return new NfcAdapter.ReaderCallback() {

            @Override
            public void onTagDiscovered(Tag tag) {

            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check covers devices without NFC, where onResume got no adapter.
        if (mNfcAdapter != null) {
            mNfcAdapter.disableReaderMode(this);
        }
        mNfcAdapter = null;
    }

    private void retrieveControls() {
        tilDeviceSerialNumber = findViewById(R.id.tilDeviceSerialNumber);
        etDeviceSerialNumber = findViewById(R.id.etDeviceSerialNumber);
        tilWiFiSSID = findViewById(R.id.tilWiFiSSID);
        etWiFiSSID = findViewById(R.id.etWiFiSSID);
        spWiFiAuthenticationType = findViewById(R.id.spWiFiAuthenticationType);
        tvWiFiEapPhase2 = findViewById(R.id.tvWiFiEapPhase2);
        spWiFiEapPhase2 = findViewById(R.id.spWiFiEapPhase2);
        tilWiFiUsername = findViewById(R.id.tilWiFiUsername);
        etWiFiUsername = findViewById(R.id.etWiFiUsername);
        tilWiFiPassword = findViewById(R.id.tilWiFiPassword);
        etWiFiPassword = findViewById(R.id.etWiFiPassword);
        rbIPDynamic = findViewById(R.id.rbIPDynamic);
        rbIPStatic = findViewById(R.id.rbIPStatic);
        tilIP = findViewById(R.id.tilIP);
        etIP = findViewById(R.id.etIP);
        tilMask = findViewById(R.id.tilMask);
        etMask = findViewById(R.id.etMask);
        tilGateway = findViewById(R.id.tilGateway);
        etGateway = findViewById(R.id.etGateway);
        tilDNS = findViewById(R.id.tilDNS);
        etDNS = findViewById(R.id.etDNS);

        // The lists give validateInputs one loop per rule instead of one check per field.
        txtETs = new ArrayList<>();
        txtETs.add(etWiFiSSID);
        txtETs.add(etWiFiUsername);
        txtETs.add(etWiFiPassword);

        ipETs = new ArrayList<>();
        ipETs.add(etIP);
        ipETs.add(etMask);
        ipETs.add(etGateway);
        ipETs.add(etDNS);

        rbCloud = findViewById(R.id.rbCloud);
        rbOnPremise = findViewById(R.id.rbOnPremise);
        tilServer = findViewById(R.id.tilServer);
        etServer = findViewById(R.id.etServer);

        bWriteConfig = findViewById(R.id.bWriteConfig);
        bEditConfig = findViewById(R.id.bEditConfig);
    }

    private void createListeners() {
        ArrayAdapter<WiFiAuthenticationType> spAdapterWiFiAuthenticationType = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                WiFiAuthenticationService.getInstance().getWiFiAuthenticationType());
        spAdapterWiFiAuthenticationType
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWiFiAuthenticationType.setAdapter(spAdapterWiFiAuthenticationType);

        ArrayAdapter<WiFiAuthenticationEapPhase2> spAdapterWiFiAuthenticationEapPhase2 =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item,
                        WiFiAuthenticationService.getInstance().getWiFiAuthenticationEapPhase2());
        spAdapterWiFiAuthenticationEapPhase2
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWiFiEapPhase2.setAdapter(spAdapterWiFiAuthenticationEapPhase2);

        // Picking an EAP method switches username and password visibility, but only while the EAP
        // spinner is visible.
        spWiFiEapPhase2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateEapPhase2VisibilityFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each authentication type decides which credential fields apply: Enterprise needs EAP
        // selection, Personal and WEP need just a password, Open needs none.
        spWiFiAuthenticationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                WiFiAuthenticationType wiFiAuthenticationType = (WiFiAuthenticationType) parent.getItemAtPosition(position);

                switch (wiFiAuthenticationType.getWiFiAuthenticationTypeEnum()) {
                    case WPA2_Enterprise:
                        // The spinner is made visible first because
                        // updateEapPhase2VisibilityFields does nothing while it is hidden.
                        showWiFiEapPhase2Selection();
                        updateEapPhase2VisibilityFields();
                        break;
                    case WPA2_Personal:
                    case WEP:
                        hideWiFiEapPhase2Selection();
                        hideWiFiUsername();
                        showWiFiPassword();
                        break;
                    case Open:
                        hideWiFiEapPhase2Selection();
                        hideWiFiUsername();
                        hideWiFiPassword();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        rbIPDynamic.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) hideIPStaticFields();
        });

        rbIPStatic.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) showIPStaticFields();
        });

        rbCloud.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) hideOnPremiseServerUrl();
        });

        rbOnPremise.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) showOnPremiseServerUrl();
        });

        bWriteConfig.setOnClickListener(view -> {
            if (validateInputs()) {
                NetworkConfiguration networkConfiguration = generateConfiguration();
                Intent intent = new Intent(getBaseContext(), ActivityNfcReadWrite.class);
                // The key matches the one onCreate reads, so the receiving activity gets the same
                // JSON shape.
                intent.putExtra("NetworkConfiguration", new Gson().toJson(networkConfiguration));
                startActivity(intent);
            }
        });

        bEditConfig.setOnClickListener(view -> {
            setEditMode(true);
        });
    }

    /**
     * Builds the configuration from every field whether or not it is visible, so hidden text and
     * the EAP selection are still copied, while rbIPStatic tells the reader whether the IP fields
     * apply.
     */
    private NetworkConfiguration generateConfiguration() {
        NetworkConfiguration configuration = new NetworkConfiguration();
        configuration.setWifiSSID(etWiFiSSID.getText().toString());
        configuration.setWifiType(((WiFiAuthenticationType) spWiFiAuthenticationType.getSelectedItem())
                .getWiFiAuthenticationTypeEnum().getValue());
        configuration.setWifiEapMethod(((WiFiAuthenticationEapPhase2) spWiFiEapPhase2.getSelectedItem())
                .getWiFiAuthenticationEapPhase2Enum().getEap());
        configuration.setWifiPhase2Auth(((WiFiAuthenticationEapPhase2) spWiFiEapPhase2.getSelectedItem())
                .getWiFiAuthenticationEapPhase2Enum().getPhase2());
        configuration.setWifiPassword(etWiFiPassword.getText().toString());
        configuration.setWifiUsername(etWiFiUsername.getText().toString());
        configuration.setNetworkIPStatic(rbIPStatic.isChecked());
        configuration.setNetworkIPAddress(etIP.getText().toString());
        configuration.setNetworkIPMask(etMask.getText().toString());
        configuration.setNetworkIPGateway(etGateway.getText().toString());
        configuration.setNetworkIPDNS(etDNS.getText().toString());

        // Cloud mode stores the base URL from UnitOfWork; fillConfiguration compares against that
        // same value to pick the radio button again.
        configuration.setGalmevexServerURI(rbCloud.isChecked() ? UnitOfWork.getDeviceApiBaseUrl() : etServer.getText().toString());

        return configuration;
    }

    /**
     * Checks every field before returning, so all invalid fields get an error at once instead of
     * stopping at the first; fields hidden by the current choices are skipped.
     */
    private boolean validateInputs() {
        boolean result = true;

        for (EditText editText : txtETs) {
            // Assumes each EditText sits inside the inner frame of a TextInputLayout, so its
            // grandparent is the layout; a different layout nesting makes this cast throw.
            TextInputLayout textInputLayout = (TextInputLayout) editText.getParent().getParent();

            if (textInputLayout.getVisibility() == View.VISIBLE) {
                if (editText.getText().toString().isEmpty()) {
                    editText.setError(getString(R.string.error_field_empty));
                    result = false;
                }
            }
        }

        for (EditText editText : ipETs) {
            TextInputLayout textInputLayout = (TextInputLayout) editText.getParent().getParent();

            if (textInputLayout.getVisibility() == View.VISIBLE) {
                if (!Patterns.IP_ADDRESS.matcher(editText.getText().toString()).matches()) {
                    editText.setError(getString(R.string.error_ip_address_invalid));
                    result = false;
                }
            }
        }

        TextInputLayout textInputLayout = (TextInputLayout) etServer.getParent().getParent();
        if (textInputLayout.getVisibility() == View.VISIBLE) {
            String serverUri = etServer.getText().toString();

            if (!serverUri.matches("^#?([a-zA-Z0-9]+)([._-][a-zA-Z0-9]+)*$")) {
                etServer.setError(getString(R.string.error_server_uri_invalid));
                result = false;
            }
        }

        return result;
    }

    /**
     * Called from both spinner listeners; EAP methods other than the two handled leave the
     * username and password visibility as it was.
     */
    private void updateEapPhase2VisibilityFields() {
        if (spWiFiEapPhase2.getVisibility() == View.VISIBLE) {
            WiFiAuthenticationEapPhase2 wiFiAuthenticationEapPhase2 = (WiFiAuthenticationEapPhase2) spWiFiEapPhase2.getSelectedItem();

            switch (wiFiAuthenticationEapPhase2.getWiFiAuthenticationEapPhase2Enum()) {
                case EAP_TLS:
                    showWiFiUsername();
                    hideWiFiPassword();
                    break;
                case PEAPv0_EAP_MSCHAPv2:
                    showWiFiUsername();
                    showWiFiPassword();
                    break;
            }
        }
    }

    /**
     * Copies the received configuration into the form; the spinner and radio changes fire their
     * listeners, which set field visibility to match.
     */
    private void fillConfiguration() {
        etDeviceSerialNumber.setText(mDeviceSerialNumber);
        etWiFiSSID.setText(mNetworkConfiguration.getWifiSSID());
        etWiFiUsername.setText(mNetworkConfiguration.getWifiUsername());
        etWiFiPassword.setText(mNetworkConfiguration.getWifiPassword());
        etIP.setText(mNetworkConfiguration.getNetworkIPAddress());
        etMask.setText(mNetworkConfiguration.getNetworkIPMask());
        etGateway.setText(mNetworkConfiguration.getNetworkIPGateway());
        etDNS.setText(mNetworkConfiguration.getNetworkIPDNS());
        etServer.setText(mNetworkConfiguration.getGalmevexServerURI());
        spWiFiAuthenticationType.setSelection(getWiFiAuthenticationSpinnerIndex(
                WiFiAuthenticationTypeEnum.fromValue(mNetworkConfiguration.getWifiType())));
        // setSelection updates getSelectedItem at once, so this reads the type just chosen; the
        // EAP selection is restored only for Enterprise networks and stays at its default
        // otherwise.
        if (((WiFiAuthenticationType) spWiFiAuthenticationType.getSelectedItem())
                .getWiFiAuthenticationTypeEnum() == WiFiAuthenticationTypeEnum.WPA2_Enterprise) {
            spWiFiEapPhase2.setSelection(getWiFiEapPhase2SpinnerIndex(
                    WiFiAuthenticationEapPhase2Enum.fromValues(mNetworkConfiguration.getWifiEapMethod(),
                            mNetworkConfiguration.getWifiPhase2Auth())));
        }
        if (mNetworkConfiguration.isNetworkIPStatic()) {
            rbIPStatic.setChecked(true);
        } else {
            rbIPDynamic.setChecked(true);
        }
        // A server URI equal to the cloud base URL counts as cloud; any other value, including an
        // empty one, selects on‑premise and shows the server field with that text.
        if (UnitOfWork.getDeviceApiBaseUrl().equals(mNetworkConfiguration.getGalmevexServerURI())) {
            rbCloud.setChecked(true);
        } else {
            rbOnPremise.setChecked(true);
        }
    }

    /**
     * Toggles between read‑only viewing and editing; the serial number field is always disabled
     * and is shown only when viewing.
     */
    private void setEditMode(boolean enabled) {
        tilDeviceSerialNumber.setEnabled(false);
        tilDeviceSerialNumber.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // The SSID is locked through its TextInputLayout while username and password are locked
        // through their EditTexts.
        tilWiFiSSID.setEnabled(enabled);
        spWiFiAuthenticationType.setEnabled(enabled);
        spWiFiEapPhase2.setEnabled(enabled);
        etWiFiUsername.setEnabled(enabled);
        etWiFiPassword.setEnabled(enabled);
        rbIPStatic.setEnabled(enabled);
        rbIPDynamic.setEnabled(enabled);
        tilIP.setEnabled(enabled);
        tilMask.setEnabled(enabled);
        tilGateway.setEnabled(enabled);
        tilDNS.setEnabled(enabled);
        rbOnPremise.setEnabled(enabled);
        rbCloud.setEnabled(enabled);
        tilServer.setEnabled(enabled);
        // Exactly one of the two buttons is visible: edit while viewing, write while editing.
        bEditConfig.setVisibility(enabled ? View.GONE : View.VISIBLE);
        bWriteConfig.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Linear search of the adapter; an enum value not found falls back to position 0, so an
     * unknown stored type shows the first entry.
     */
    private int getWiFiAuthenticationSpinnerIndex(WiFiAuthenticationTypeEnum authenticationType) {
        for (int i = 0; i < spWiFiAuthenticationType.getAdapter().getCount(); i++) {
            WiFiAuthenticationType wiFiAuthenticationType =
                    (WiFiAuthenticationType) spWiFiAuthenticationType.getAdapter().getItem(i);
            if (wiFiAuthenticationType.getWiFiAuthenticationTypeEnum() == authenticationType) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Same lookup for the EAP spinner, also falling back to position 0 when nothing matches.
     */
    private int getWiFiEapPhase2SpinnerIndex(WiFiAuthenticationEapPhase2Enum eapPhase2) {
        for (int i = 0; i < spWiFiEapPhase2.getAdapter().getCount(); i++) {
            WiFiAuthenticationEapPhase2 wiFiAuthenticationEapPhase2 =
                    (WiFiAuthenticationEapPhase2) spWiFiEapPhase2.getAdapter().getItem(i);
            if (wiFiAuthenticationEapPhase2.getWiFiAuthenticationEapPhase2Enum() == eapPhase2) {
                return i;
            }
        }

        return 0;
    }

    private void setDefaultConfiguration() {
        // WPA2 Personal is the starting type, so on a new form the listener hides the EAP and
        // username fields and shows the password field.
        spWiFiAuthenticationType.setSelection(getWiFiAuthenticationSpinnerIndex(WiFiAuthenticationTypeEnum.WPA2_Personal));
        rbIPDynamic.setChecked(true);
        rbCloud.setChecked(true);
    }

    private void showWiFiEapPhase2Selection() {
        tvWiFiEapPhase2.setVisibility(View.VISIBLE);
        spWiFiEapPhase2.setVisibility(View.VISIBLE);
    }

    private void hideWiFiEapPhase2Selection() {
        tvWiFiEapPhase2.setVisibility(View.GONE);
        spWiFiEapPhase2.setVisibility(View.GONE);
    }

    private void showWiFiUsername() {
        tilWiFiUsername.setVisibility(View.VISIBLE);
    }

    private void hideWiFiUsername() {
        tilWiFiUsername.setVisibility(View.GONE);
    }

    private void showWiFiPassword() {
        tilWiFiPassword.setVisibility(View.VISIBLE);
    }

    private void hideWiFiPassword() {
        tilWiFiPassword.setVisibility(View.GONE);
    }

    private void showOnPremiseServerUrl() {
        tilServer.setVisibility(View.VISIBLE);
    }

    private void hideOnPremiseServerUrl() {
        tilServer.setVisibility(View.GONE);
    }

    /**
     * Each IP field is shown or hidden as a whole TextInputLayout, which is the visibility
     * validateInputs checks.
     */
    private void showIPStaticFields() {
        tilIP.setVisibility(View.VISIBLE);
        tilMask.setVisibility(View.VISIBLE);
        tilGateway.setVisibility(View.VISIBLE);
        tilDNS.setVisibility(View.VISIBLE);
    }

    private void hideIPStaticFields() {
        tilIP.setVisibility(View.GONE);
        tilMask.setVisibility(View.GONE);
        tilGateway.setVisibility(View.GONE);
        tilDNS.setVisibility(View.GONE);
    }
}
