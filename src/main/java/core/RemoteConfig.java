/*
 * Wraps the parsed playlist JSON and the source it was loaded from, returning each setting as a
 * string on demand. Every getter goes through get, so each value is read from the same JSONObject
 * at call time, and nothing is converted or checked here.
 */
package core;

import org.json.JSONObject;

/**
 * The settings carried by a playlist document, each read from the field named as its getter
 * without "get" (first letter lower-case). A field the document lacks gives null.
 */
public class RemoteConfig {

    private final JSONObject json;
    private final String source;

    public RemoteConfig(JSONObject json, String source) {
        this.json = json;
        this.source = source;
    }

    /**
     * isNull is true both for a missing key and for a JSON null, and both give null. Any other
     * value, a number or boolean included, comes back as its string form, so 60 becomes "60" and
     * true becomes "true".
     */
    private String get(String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * Set by PlaylistLoader to SOURCE_NETWORK or SOURCE_CACHE, telling callers whether these
     * values came from the fetch or from the stored copy.
     */
    public String getSource() {
        return source;
    }

    /**
     * Intervals come back as text such as "60"; turning them into seconds is left to the caller.
     */
    public String getIntervalFirebase() {
        return get("intervalFirebase");
    }

    public String getIntervalBrowserMusic() {
        return get("intervalBrowserMusic");
    }

    public String getInstallSource() {
        return get("installSource");
    }

    public String getInstallPackage() {
        return get("installPackage");
    }

    /**
     * The flag is returned as the raw string; how its characters choose an ad network is decided
     * by the caller.
     */
    public String getFlagBannerMusic() {
        return get("flagBannerMusic");
    }

    public String getFlagInterstitialMainExit() {
        return get("flagInterstitialMainExit");
    }

    public String getFlagInterstitialOnExit() {
        return get("flagInterstitialOnExit");
    }

    public String getFlagInterstitialMusicSwitch() {
        return get("flagInterstitialMusicSwitch");
    }

    public String getAdmobBannerMusicId() {
        return get("admobBannerMusicId");
    }

    public String getAdmobInterstitialMainExitId() {
        return get("admobInterstitialMainExitId");
    }

    public String getAdmobInterstitialMusicSwitchId() {
        return get("admobInterstitialMusicSwitchId");
    }

    public String getIronSourceApp() {
        return get("ironSourceApp");
    }

    public String getIronInterstitialMainExitName() {
        return get("ironInterstitialMainExitName");
    }

    public String getIronInterstitialMusicSwitchName() {
        return get("ironInterstitialMusicSwitchName");
    }

    public String getFlagIntervalMainExit() {
        return get("flagIntervalMainExit");
    }

    public String getFlagIntervalMusicSwitch() {
        return get("flagIntervalMusicSwitch");
    }

    /**
     * The break fields are four separate strings; nothing here ties them together or requires all
     * of them.
     */
    public String getBreakStatus() {
        return get("breakStatus");
    }

    public String getBreakMessage() {
        return get("breakMessage");
    }

    public String getBreakUri() {
        return get("breakUri");
    }

    public String getBreakVersion() {
        return get("breakVersion");
    }

    public String getUriMoreApp() {
        return get("uriMoreApp");
    }

    public String getUriMoreHttp() {
        return get("uriMoreHttp");
    }

    public String getUriRateApp() {
        return get("uriRateApp");
    }

    public String getUriRateHttp() {
        return get("uriRateHttp");
    }

    public String getShowMoreAppButton() {
        return get("showMoreAppButton");
    }

    public String getShowMoreAppMenu() {
        return get("showMoreAppMenu");
    }
}
