/*
 * Wraps one private SharedPreferences file holding the portal v1 username, the authorization code
 * verifier and the AppAuth AuthState serialized as JSON. The static instance must be created with
 * initialize(context) before getInstance is used. Each save or clear calls apply(), which updates
 * the in-memory values at once and writes to disk in the background.
 */
package io.galmevex.mobile.android.services;

import android.content.Context;
import android.content.SharedPreferences;

import io.galmevex.mobile.android.services.portal.IPortalService;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Shared Preferences service
 */
public class SharedPreferencesService {

    private static SharedPreferencesService mInstance;
    private IPortalService mPortalService;
    private SharedPreferences mPrefs;

    /**
     * Constructor
     * @param context
     */
    public SharedPreferencesService(Context context){
        // Every key below lives in the "GALMEVEX_STORE" file.
        mPrefs = context.getSharedPreferences("GALMEVEX_STORE", Context.MODE_PRIVATE);
    }

    /**
     * Initialize the instance with the context
     * @param context
     */
    public static void initialize(Context context){
        // Only the first call creates the instance. Later calls, even with a different context,
        // are ignored.
        if(mInstance == null){
            mInstance = new SharedPreferencesService(context);
        }
    }

    /**
     * Returns null until initialize has been called.
     */
    public static SharedPreferencesService getInstance(){
        return mInstance;
    }

    public String getPortalV1Username(){
        // Returns "" when no username was ever saved, unlike the auth getters, which return null.
        return mPrefs.getString("username", "");
    }

    public void savePortalV1Username(String username){
        mPrefs.edit().putString("username", username).apply();
    }

    public void saveCodeVerifier(String codeVerifier){
        mPrefs.edit().putString("Auth.CodeVerifier", codeVerifier).apply();
    }

    public String getCodeVerifier(){
        return mPrefs.getString("Auth.CodeVerifier", null);
    }

    public void saveAuthState(AuthState authState){
        // authState must be non-null because it is serialized directly.
        mPrefs.edit().putString("AuthState", authState.jsonSerializeString()).apply();
    }

    public void clearCodeVerifier(){
        mPrefs.edit().remove("Auth.CodeVerifier").apply();
    }

    public void clearAuthState(){
        mPrefs.edit().remove("AuthState").apply();
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse. The parse
     * error is only printed, not rethrown.
     */
    public AuthState getAuthState(){
        String s = mPrefs.getString("AuthState", null);
        if (s != null){
            try {
                return AuthState.jsonDeserialize(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
