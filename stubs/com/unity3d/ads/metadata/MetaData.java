// Stand-in for Unity Ads' MetaData (com.unity3d.ads:unity-ads, not served): an ad service with
// nothing to show here, so the values set are taken and not used.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
