/*
 * Pairs a human-readable label with a WiFiAuthenticationEapPhase2Enum constant. toString returns
 * only the label, so anything rendering the object as text shows the name, and the enum is read
 * through the getter.
 */
package io.galmevex.mobile.android.models.network;

/**
 * WiFiAuthenticationEapPhase2
 */
public class WiFiAuthenticationEapPhase2 {

    private String mName;
    private WiFiAuthenticationEapPhase2Enum mWiFiAuthenticationEapPhase2Enum;

    public WiFiAuthenticationEapPhase2(String name, WiFiAuthenticationEapPhase2Enum wiFiAuthenticationEapPhase2Enum){
        mName = name;
        mWiFiAuthenticationEapPhase2Enum = wiFiAuthenticationEapPhase2Enum;
    }

    @Override
    public String toString() {
        return mName;
    }

    public WiFiAuthenticationEapPhase2Enum getWiFiAuthenticationEapPhase2Enum() {
        return mWiFiAuthenticationEapPhase2Enum;
    }

}
