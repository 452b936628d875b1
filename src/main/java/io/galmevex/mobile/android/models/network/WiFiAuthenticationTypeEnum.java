/*
 * Four Wi-Fi security types with integer codes. The codes are not consecutive (WPA2_Enterprise is
 * 5), so use getValue rather than ordinal.
 */
package io.galmevex.mobile.android.models.network;

/**
 * WiFiAuthenticationTypeEnum
 */
public enum WiFiAuthenticationTypeEnum {

    Open(0),
    WEP(1),
    WPA2_Personal(2),
    WPA2_Enterprise(5);

    private int mValue;

    private WiFiAuthenticationTypeEnum(int value)
    {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * An unknown code such as 3 returns Open, never null.
     */
    public static WiFiAuthenticationTypeEnum fromValue(int value) {

        for (WiFiAuthenticationTypeEnum v : values()) {
            if (v.mValue == value) {
                return v;
            }
        }
        return Open;
    }

}
