/*
 * Process-wide singleton holding the currently selected IPortalService, plus static accessors for
 * fixed host strings. The portal service is null until setPortalService is called, and replacing
 * it changes what every caller of getInstance sees.
 */
package io.galmevex.mobile.android.services;

import io.galmevex.mobile.android.services.portal.IPortalService;

public class UnitOfWork {

    /**
     * These are bare host names with no scheme or path. DEVICE_API_BASE_URL and PORTAL_V1_BASE_URL
     * hold the same value.
     */
    private static final String DEVICE_API_BASE_URL = "api.vendor.example";
    private static final String PORTAL_V2_BASE_URL ="mobile-api.vendor.example";
    private static final String PORTAL_V2_LOGIN_URL = "login.vendor.example";
    private static final String PORTAL_V1_BASE_URL = "api.vendor.example";

    private static UnitOfWork mInstance;
    private IPortalService mPortalService;

    private UnitOfWork(){ }

    /**
     * Get the singleton instance
     * @return instance
     */
    public static UnitOfWork getInstance(){ if(mInstance == null){mInstance = new UnitOfWork();} return mInstance; }

    /**
     * Null until setPortalService has been called.
     */
    public IPortalService getPortalService() {
        return mPortalService;
    }

    public void setPortalService(IPortalService portalService) {
        mPortalService = portalService;
    }

    public static String getDeviceApiBaseUrl() {
        return DEVICE_API_BASE_URL;
    }

    public static String getPortalV1BaseUrl() {
        return PORTAL_V1_BASE_URL;
    }

    public static String getPortalV2BaseUrl() {return PORTAL_V2_BASE_URL;}

    public static String getPortalV2LoginUrl() {
        return PORTAL_V2_LOGIN_URL;
    }
}
