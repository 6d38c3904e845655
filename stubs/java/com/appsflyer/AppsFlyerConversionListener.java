// Stand-in for the AppsFlyer SDK's conversion listener (com.appsflyer:af-android-sdk), which this
// build does not link: attribution is an outside service.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> data);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
