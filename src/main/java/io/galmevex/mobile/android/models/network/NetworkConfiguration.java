/*
 * Mutable bean for one device's Wi-Fi credentials, optional static IP settings and a server URI.
 * Every field has a plain getter and setter that store whatever they are given, with no validation
 * or cross-checks. The int fields are codes that line up with the enums in this package: wifiType
 * with WiFiAuthenticationTypeEnum values, and the EAP and phase-2 fields with
 * WiFiAuthenticationEapPhase2Enum pairs.
 */
package io.galmevex.mobile.android.models.network;

/**
 * Network configuration class
 */
public class NetworkConfiguration {

    /**
     * String fields start as "" rather than null, so getters return null only after a setter was
     * handed null.
     */
    private String wifiSSID = "";
    private String galmevexServerURI = "";
    /**
     * Default 0 is WiFiAuthenticationTypeEnum.Open's value, and fromValue(0) returns Open.
     */
    private int wifiType = 0;
    private String wifiPassword = "";
    private String wifiUsername = "";
    /**
     * Default pair (2, 2) matches no WiFiAuthenticationEapPhase2Enum constant, so fromValues(2, 2)
     * falls back to PEAPv0_EAP_MSCHAPv2.
     */
    private int wifiEapMethod = 2;
    private int wifiPhase2Auth = 2;
    private boolean isNetworkIPStatic = false;
    /**
     * IP address, mask, gateway and DNS are kept as raw strings, neither parsed nor checked
     * against isNetworkIPStatic.
     */
    private String networkIPAddress = "";
    private String networkIPMask = "";
    private String networkIPGateway = "";
    private String networkIPDNS = "";

    public boolean isNetworkIPStatic() {
        return isNetworkIPStatic;
    }

    public void setNetworkIPStatic(boolean networkIPStatic) {
        isNetworkIPStatic = networkIPStatic;
    }

    public String getNetworkIPAddress() {
        return networkIPAddress;
    }

    public void setNetworkIPAddress(String networkIPAddress) {
        this.networkIPAddress = networkIPAddress;
    }

    public String getNetworkIPDNS() {
        return networkIPDNS;
    }

    public void setNetworkIPDNS(String networkIPDNS) {
        this.networkIPDNS = networkIPDNS;
    }

    public String getNetworkIPGateway() {
        return networkIPGateway;
    }

    public void setNetworkIPGateway(String networkIPGateway) {
        this.networkIPGateway = networkIPGateway;
    }

    public String getNetworkIPMask() {
        return networkIPMask;
    }

    public void setNetworkIPMask(String networkIPMask) {
        this.networkIPMask = networkIPMask;
    }

    public String getGalmevexServerURI() {
        return galmevexServerURI;
    }

    public void setGalmevexServerURI(String galmevexServerURI) {
        this.galmevexServerURI = galmevexServerURI;
    }

    public int getWifiEapMethod() {
        return wifiEapMethod;
    }

    public void setWifiEapMethod(int wifiEapMethod) {
        this.wifiEapMethod = wifiEapMethod;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public int getWifiPhase2Auth() {
        return wifiPhase2Auth;
    }

    public void setWifiPhase2Auth(int wifiPhase2Auth) {
        this.wifiPhase2Auth = wifiPhase2Auth;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public int getWifiType() {
        return wifiType;
    }

    public void setWifiType(int wifiType) {
        this.wifiType = wifiType;
    }

    public String getWifiUsername() {
        return wifiUsername;
    }

    public void setWifiUsername(String wifiUsername) {
        this.wifiUsername = wifiUsername;
    }

}
