/*
 * Declares the portal operations: fetching the user's permissions, building a sign-out URL,
 * fetching a device password, and encrypting or decrypting a device's network configuration, each
 * result wrapped in a TaskResult.
 */
package io.galmevex.mobile.android.services.portal;

import io.galmevex.mobile.android.models.PermissionEnum;
import io.galmevex.mobile.android.models.network.NetworkConfiguration;
import io.galmevex.mobile.android.utils.TaskResult;

public interface IPortalService {
    TaskResult<PermissionEnum[]> getPermissions();

    String getSignOutUrl();

    TaskResult<byte[]> getDevicePassword(String deviceId);

    TaskResult<NetworkConfiguration> decryptDeviceConfiguration(String deviceId, byte[] content);

    TaskResult<byte[]> encryptDeviceConfiguration(String deviceId, NetworkConfiguration networkConfiguration);
}
