/*
 * Calls the portal's version 2 HTTP API with a bearer access token, blocking on each request
 * through SyncHttpClient. Each operation resets the headers, sends one GET or POST under the base
 * URL from UnitOfWork, and lets its response handler store a TaskResult in the shared mResult
 * field, which the method then casts and returns. Permissions arrive as a JSON array of names;
 * configurations go out as JSON and come back as bytes, or the reverse. The sign-out URL is built
 * locally from the ID token without a request.
 */
package io.galmevex.mobile.android.services.portal;

import com.google.gson.Gson;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import io.galmevex.mobile.android.models.PermissionEnum;
import io.galmevex.mobile.android.models.network.NetworkConfiguration;
import io.galmevex.mobile.android.services.UnitOfWork;
import io.galmevex.mobile.android.utils.TaskResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalV2Service implements IPortalService {

    // Set by the synchronous response handlers before each request call returns.
    private Object mResult;
    /**
     * SyncHttpClient runs the handler callbacks on the calling thread before get or post returns,
     * which is what lets each method read mResult right after the call.
     */
    private SyncHttpClient mClient = new SyncHttpClient();

    private String mAccessToken;
    private String mIdToken;

    public PortalV2Service(String accessToken, String idToken) {
        mAccessToken = accessToken;
        mIdToken = idToken;
    }

    @Override
    public TaskResult<PermissionEnum[]> getPermissions() {

        // The client is reused across calls, so old headers are cleared before the current access
        // token is added.
        mClient.removeAllHeaders();
        mClient.addHeader("Authorization", "Bearer " + mAccessToken);

        mClient.get("https://" + UnitOfWork.getPortalV2BaseUrl() + "/authorizations", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // This variant is reached when the error body is not JSON; the raw text is kept in
                // the result for the caller.
                mResult = new TaskResult(statusCode, throwable, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                mResult = new TaskResult(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mResult = new TaskResult(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                List<PermissionEnum> permissions = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // A name that getEnum does not recognise yields null and is dropped; a
                        // read error is logged and that element skipped. An array of three strings
                        // with one unrecognised gives a two-element result.
                        PermissionEnum p = PermissionEnum.getEnum(response.getString(i));
                        if (p != null) {
                            permissions.add(p);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // An empty JSON array yields a zero-length array, not null.
                mResult = new TaskResult<>(permissions.toArray(new PermissionEnum[0]));
            }
        });

        // Holds whatever the handler stored while get ran; the cast is unchecked.
        return (TaskResult<PermissionEnum[]>) mResult;
    }

    @Override
    public String getSignOutUrl() {
        return "https://" + UnitOfWork.getPortalV2LoginUrl() + "/connect/endsession" +
                "?id_token_hint=" + mIdToken +
                "&post_logout_redirect_uri=io.galmevex.mobile.android%3A%2F%2Fcallback";
    }

    @Override
    public TaskResult<byte[]> getDevicePassword(String deviceId) {
        mClient.removeAllHeaders();
        mClient.addHeader("Authorization", "Bearer " + mAccessToken);

        // The path places the device id directly under the base URL; on success the response body
        // is handed back as raw bytes.
        mClient.get("https://" + UnitOfWork.getPortalV2BaseUrl() + "/" + deviceId + "/nfc/password", new BinaryHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mResult = new TaskResult<byte[]>(statusCode, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mResult = new TaskResult<>(responseBody);
            }
        });

        return (TaskResult<byte[]>) mResult;
    }

    @Override
    public TaskResult<NetworkConfiguration> decryptDeviceConfiguration(String deviceId, byte[] content) {
        mClient.removeAllHeaders();
        mClient.addHeader("Authorization", "Bearer " + mAccessToken);

        // Sends the encrypted bytes as application/octet-stream and expects a JSON object
        // describing the configuration in reply.
        mClient.post(null, "https://" + UnitOfWork.getPortalV2BaseUrl() + "/" + deviceId + "/nfc/decrypt", new ByteArrayEntity(content), "application/octet-stream", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mResult = new TaskResult(statusCode, throwable, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mResult = new TaskResult(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                mResult = new TaskResult(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Gson maps the JSON fields onto NetworkConfiguration by name and ignores fields
                // it has no match for.
                mResult = new TaskResult<NetworkConfiguration>(new Gson().fromJson(response.toString(), NetworkConfiguration.class));
            }
        });

        return (TaskResult<NetworkConfiguration>) mResult;
    }

    @Override
    public TaskResult<byte[]> encryptDeviceConfiguration(String deviceId, NetworkConfiguration networkConfiguration) {
        mClient.removeAllHeaders();
        mClient.addHeader("Authorization", "Bearer " + mAccessToken);

        // The configuration is serialized to JSON and encoded with the platform default charset;
        // the reply is returned as bytes without further processing.
        mClient.post(null, "https://" + UnitOfWork.getPortalV2BaseUrl() + "/" + deviceId + "/nfc/encrypt", new ByteArrayEntity(new Gson().toJson(networkConfiguration).getBytes()), "application/json", new BinaryHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mResult = new TaskResult(statusCode, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mResult = new TaskResult<>(responseBody);
            }
        });

        return (TaskResult<byte[]>) mResult;
    }
}
