/*
 * Pairs a display label with a WiFiAuthenticationTypeEnum constant. toString yields only the
 * label, and the enum comes from the getter.
 */
package io.galmevex.mobile.android.models.network;

/**
 * WiFiAuthenticationType
 */
public class WiFiAuthenticationType {

    private String mName;
    private WiFiAuthenticationTypeEnum mWiFiAuthenticationTypeEnum;

    public WiFiAuthenticationType(String name, WiFiAuthenticationTypeEnum wiFiAuthenticationTypeEnum){
        mName = name;
        mWiFiAuthenticationTypeEnum = wiFiAuthenticationTypeEnum;
    }

    @Override
    public String toString() {
        return mName;
    }

    public WiFiAuthenticationTypeEnum getWiFiAuthenticationTypeEnum() {
        return mWiFiAuthenticationTypeEnum;
    }

}
