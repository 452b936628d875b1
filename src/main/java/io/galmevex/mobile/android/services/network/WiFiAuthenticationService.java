/*
 * Provides one shared catalog of Wi-Fi authentication choices: four security types (Open, WEP,
 * WPA2 Personal, WPA2 Enterprise) and two EAP phase-2 methods, each pairing a display label with
 * an enum value. The private constructor fills both lists once, on the first getInstance call. The
 * getters return those same list objects every time, so callers see a fixed order and share any
 * change made to them.
 */
package io.galmevex.mobile.android.services.network;

import io.galmevex.mobile.android.models.network.WiFiAuthenticationEapPhase2;
import io.galmevex.mobile.android.models.network.WiFiAuthenticationEapPhase2Enum;
import io.galmevex.mobile.android.models.network.WiFiAuthenticationType;
import io.galmevex.mobile.android.models.network.WiFiAuthenticationTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class WiFiAuthenticationService {
    private static WiFiAuthenticationService mInstance;

    /**
     * Insertion order is the order callers receive, e.g. index 3 is WPA2 Enterprise.
     */
    private List<WiFiAuthenticationType> lstWiFiAuthenticationTypes = new ArrayList<>();
    private List<WiFiAuthenticationEapPhase2> lstWiFiAuthenticationEapPhase2;

    private WiFiAuthenticationService() {
        lstWiFiAuthenticationTypes.add(new WiFiAuthenticationType("Open", WiFiAuthenticationTypeEnum.Open));
        lstWiFiAuthenticationTypes.add(new WiFiAuthenticationType("WEP", WiFiAuthenticationTypeEnum.WEP));
        lstWiFiAuthenticationTypes.add(new WiFiAuthenticationType("WPA2 Personal", WiFiAuthenticationTypeEnum.WPA2_Personal));
        lstWiFiAuthenticationTypes.add(new WiFiAuthenticationType("WPA2 Enterprise", WiFiAuthenticationTypeEnum.WPA2_Enterprise));

        lstWiFiAuthenticationEapPhase2 = new ArrayList<>();
        lstWiFiAuthenticationEapPhase2.add(new WiFiAuthenticationEapPhase2("PEAPv0/EAP-MSCHAPv2", WiFiAuthenticationEapPhase2Enum.PEAPv0_EAP_MSCHAPv2));
        lstWiFiAuthenticationEapPhase2.add(new WiFiAuthenticationEapPhase2("EAP-TLS", WiFiAuthenticationEapPhase2Enum.EAP_TLS));
    }

    /**
     * Builds the catalog lazily on first use; every later call returns that object.
     */
    public static WiFiAuthenticationService getInstance() {
        if (mInstance == null) {
            mInstance = new WiFiAuthenticationService();
        }
        return mInstance;
    }

    public List<WiFiAuthenticationType> getWiFiAuthenticationType() {
        return lstWiFiAuthenticationTypes;
    }

    public List<WiFiAuthenticationEapPhase2> getWiFiAuthenticationEapPhase2() {
        return lstWiFiAuthenticationEapPhase2;
    }
}
