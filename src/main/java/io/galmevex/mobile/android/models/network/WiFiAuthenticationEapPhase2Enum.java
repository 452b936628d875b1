/*
 * Maps each supported EAP option to an (eap, phase2) integer pair and back again.
 */
package io.galmevex.mobile.android.models.network;

/**
 * WiFiAuthenticationEapPhase2Enum
 */
public enum WiFiAuthenticationEapPhase2Enum {

    PEAPv0_EAP_MSCHAPv2(32, 0),
    EAP_TLS(1, 0);

    private int mEap;
    private int mPhase2;

    private WiFiAuthenticationEapPhase2Enum(int eap, int phase2)
    {
        mEap = eap;
        mPhase2 = phase2;
    }

    public int getEap() {
        return mEap;
    }

    public int getPhase2() {
        return mPhase2;
    }

    /**
     * Both numbers must match. (1, 0) gives EAP_TLS and (32, 0) gives PEAPv0_EAP_MSCHAPv2. An
     * unknown pair such as (1, 2) also returns PEAPv0_EAP_MSCHAPv2, so this never returns null and
     * cannot signal a miss.
     */
    public static WiFiAuthenticationEapPhase2Enum fromValues(int eap, int phase2) {

        for (WiFiAuthenticationEapPhase2Enum v : values()) {
            if (v.mEap == eap) {
                if(v.mPhase2 == phase2)
                    return v;
            }
        }
        return PEAPv0_EAP_MSCHAPv2;
    }

}
