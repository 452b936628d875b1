/*
 * Lazily created singleton that owns a fixed list of features built once in the private
 * constructor. getFeatures walks that list and keeps each feature whose permission appears in the
 * given array, preserving list order.
 */
package io.galmevex.mobile.android.services;

import io.galmevex.mobile.android.R;
import io.galmevex.mobile.android.activities.features.ActivityNetworkConfigReadWrite;
import io.galmevex.mobile.android.activities.features.ActivityNfcReadWrite;
import io.galmevex.mobile.android.models.Feature;
import io.galmevex.mobile.android.models.PermissionEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Mobile features service
 */
public class FeaturesService {

    private static FeaturesService mInstance;
    public static FeaturesService getInstance(){ if(mInstance== null){mInstance= new FeaturesService();} return mInstance;}

    private List<Feature> mFeatureList = new ArrayList<>();


    /**
     * Return the list of features associated with the permissions
     * @param permissions
     * @return
     */
    public List<Feature> getFeatures(PermissionEnum[] permissions){
        // A new list is built on every call, so callers can modify the result without touching
        // mFeatureList. An empty array yields an empty list, and a null array throws
        // NullPointerException in the inner loop.
        List<Feature> features = new ArrayList<>();
        for(Feature feature: mFeatureList){
            for(PermissionEnum p: permissions){
                if((feature.getPermission()) == p){
                    features.add(feature);
                    // Stops scanning permissions once matched, so a feature is added at most once
                    // even if the array repeats its permission.
                    break;
                }
            }
        }
        return features;
    }

    /**
     * Only NETWORK_CONFIG_READ and NETWORK_CONFIG_WRITE get entries, so FIND_AVAILABLE_ROOM or
     * FIND_AVAILABLE_DESK alone returns an empty list.
     */
    private FeaturesService(){
        mFeatureList.add(new Feature("Read network configuration", "Read device network configuration", PermissionEnum.NETWORK_CONFIG_READ, R.drawable.phone_nfc, ActivityNfcReadWrite.class));
        mFeatureList.add(new Feature("Write network configuration", "Write device network configuration", PermissionEnum.NETWORK_CONFIG_WRITE, R.drawable.phone_nfc, ActivityNetworkConfigReadWrite.class));
    }

}
