/*
 * Immutable record tying a display name, description, icon resource id and target class to the
 * PermissionEnum that gates it. FeaturesService builds these once and filters them by permission.
 */
package io.galmevex.mobile.android.models;

/**
 * Feature to invoke from an activity
 */
public class Feature {

    private String mName;
    private String mDescription;
    private PermissionEnum mPermission;
    private int mIcon;
    /**
     * Raw Class with no type bound, so nothing here restricts it to an activity even though
     * FeaturesService only passes activity classes.
     */
    private Class mActivity;

    public Feature(String name, String description, PermissionEnum permission, int icon, Class activity){
        mName = name;
        mDescription = description;
        mPermission = permission;
        mIcon = icon;
        mActivity = activity;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public PermissionEnum getPermission() {
        return mPermission;
    }

    public int getIcon() {
        return mIcon;
    }

    public Class getActivity() {
        return mActivity;
    }
}
