package io.galmevex.mobile.android.models;

/**
 * Permissions enum
 */
public enum PermissionEnum {

    /**
     * Each constant carries the permission string that fromValue and getEnum match against.
     */
    NETWORK_CONFIG_READ("network-configuration:read"),
    NETWORK_CONFIG_WRITE("network-configuration:write"),
    FIND_AVAILABLE_ROOM("find-available-rooms:read"),
    FIND_AVAILABLE_DESK("find-available-desks:read");

    private String mPermission;

    private PermissionEnum(String permission)
    {
        mPermission = permission;
    }

    public String getValue() {
        return mPermission;
    }

    /**
     * Get the enum corresponding to the string value
     * Return null if not found
     * @param permission
     * @return
     */
    public static PermissionEnum fromValue(String permission) {
        for (PermissionEnum pe : values()) {
            // Exact, case-sensitive match; equals(null) is false, so a null argument falls through
            // and returns null.
            if (pe.mPermission.equals(permission)) {
                return pe;
            }
        }
        return null;
    }

    /**
     * Get the enum corresponding to the string value.
     * Same as fromValue but it ignores case. Useful when working with Json. Return null if not found
     * @param value
     * @return
     */
    public static PermissionEnum getEnum(String value)
    {
        // Case-insensitive variant; equalsIgnoreCase(null) is also false, so null input returns
        // null too.
        for (PermissionEnum v : values())
            if (v.getValue().equalsIgnoreCase(value)) return v;
        return null;
    }
}
