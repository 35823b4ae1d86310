/*
 * Holds server-supplied application settings: version strings, feature switches, ad switches,
 * accepted payment methods and a few numeric limits. readJson fills the fields in a single pass
 * from one JSON object, and createEmpty gives the blank instance that is filled. Most flags read
 * directly from a same-named key. The payment flags are derived from a pipe-separated list, and
 * the ad and popup flags are the inverse of the server's "hidden"/"disabled" keys. The class is
 * Serializable so the whole settings object can be stored or passed along.
 */
package app.inbox;

import app.json.JsonParsable;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class AppConfig implements JsonParsable, Serializable {

    private boolean showEthnicity;

    private String productsVersion;

    private String priceListVersion;

    private boolean freeGiftsPresent;

    /**
     * Starts at 60 so an instance has a usable limit before readJson runs. readJson applies the
     * same fallback when the key is missing.
     */
    private int maxAudioDurationSec = 60;

    private boolean recordAudioEnabled;

    private boolean recordVideoEnabled;

    private String citiesVersion;

    private boolean encountersEnabled;

    private String offerProviders;

    private boolean smsPaymentEnabled;

    private boolean webmoneyPaymentEnabled;

    private boolean qiwiPaymentEnabled;

    private boolean mcPaymentEnabled;

    private boolean checkMessagesOnlyForPremium;

    private boolean newsfeedInsteadShare;

    private boolean adVisible;

    private boolean appodealEnabled;

    private boolean flirtAdsEnabled;

    private boolean newsfeedAdsEnabled;

    private boolean chatBannerAdsEnabled;

    private boolean newsfeedBannerAdsEnabled;

    private boolean randomPaymentPopupEnabled;

    private boolean wishesEnabled;

    private int wishDuration;

    private boolean newWishAroundPushesDisabled;

    private long countryId;

    private boolean demoEnabled;

    private boolean hasPhotos;

    @Override
    public AppConfig createEmpty() {
        return new AppConfig();
    }

    public String getCitiesVersion() {
        return citiesVersion;
    }

    @Override
    public void readJson(JSONObject src) {
        // The opt methods give false, an empty string or 0 for a missing key, so an absent value
        // reads as off, empty or zero. maxAudioDurationSec is the exception and uses its own
        // fallback.
        showEthnicity = src.optBoolean("@showEthnicity");
        productsVersion = src.optString("@productsVersion");
        priceListVersion = src.optString("@priceListVersion");
        freeGiftsPresent = src.optBoolean("@freeGiftsPresent");
        maxAudioDurationSec = src.optInt("@maxAudioDurationSec", 60);
        recordAudioEnabled = src.optBoolean("@recordAudioEnabled");
        recordVideoEnabled = src.optBoolean("@recordVideoEnabled");
        citiesVersion = src.optString("@citiesVersion");
        encountersEnabled = src.optBoolean("@encountersEnabled");
        offerProviders = src.optString("@offerProviders");
        checkMessagesOnlyForPremium = src.optBoolean("@checkMessagesOnlyForPremium");
        newsfeedInsteadShare = src.optBoolean("@newsfeedInsteadShare");

        String alternatePaymentMethods = src.optString("@alternatePaymentMethods");
        // For example, "sms|QIWI|card" enables sms and qiwi, since matching ignores case, and the
        // unknown "card" is ignored. An empty or missing value leaves all four flags unchanged.
        if (!TextUtils.isEmpty(alternatePaymentMethods)) {
            // split takes a regular expression, so the pipe must be escaped. An unescaped "|"
            // matches the empty string and would split between every character.
            for (String method : alternatePaymentMethods.split("\\|")) {
                if ("sms".equalsIgnoreCase(method)) {
                    smsPaymentEnabled = true;
                } else if ("webmoney".equalsIgnoreCase(method)) {
                    webmoneyPaymentEnabled = true;
                } else if ("qiwi".equalsIgnoreCase(method)) {
                    qiwiPaymentEnabled = true;
                } else if ("mc".equalsIgnoreCase(method)) {
                    mcPaymentEnabled = true;
                }
            }
        }

        // The server sends these as negative hidden/disabled flags. Inverting them makes each
        // feature enabled by default when its key is absent.
        adVisible = !src.optBoolean("@adHidden");
        appodealEnabled = !src.optBoolean("@appodealDisabled");
        flirtAdsEnabled = !src.optBoolean("@flirtAdsDisabled");
        newsfeedAdsEnabled = !src.optBoolean("@newsfeedAdsDisabled");
        chatBannerAdsEnabled = !src.optBoolean("@chatBannerAdsDisabled");
        newsfeedBannerAdsEnabled = !src.optBoolean("@newsfeedBannerAdsDisabled");
        randomPaymentPopupEnabled = !src.optBoolean("@randomPaymentPopupDisabled");

        wishesEnabled = src.optBoolean("@wishesEnabled");
        // With no @wishDuration key the duration is 0, and there is no separate fallback as there
        // is for audio.
        wishDuration = src.optInt("@wishDuration");
        newWishAroundPushesDisabled = src.optBoolean("@newWishAroundPushesDisabled");
        countryId = src.optLong("@countryId");
        demoEnabled = src.optBoolean("@demoEnabled");
        hasPhotos = src.optBoolean("@hasPhotos");
    }

    public int getMaxAudioDurationSec() {
        return maxAudioDurationSec;
    }

    public String getPriceListVersion() {
        return priceListVersion;
    }

    public String getProductsVersion() {
        return productsVersion;
    }

    public int getWishDuration() {
        return wishDuration;
    }

    public boolean isAppodealEnabled() {
        return appodealEnabled;
    }

    public boolean isAdVisible() {
        return adVisible;
    }

    public boolean isChatBannerAdsEnabled() {
        return chatBannerAdsEnabled;
    }

    public boolean isCheckMessagesOnlyForPremium() {
        return checkMessagesOnlyForPremium;
    }

    public boolean isEncountersEnabled() {
        return encountersEnabled;
    }

    public boolean isFlirtAdsEnabled() {
        return flirtAdsEnabled;
    }

    public boolean isNewWishAroundPushesDisabled() {
        return newWishAroundPushesDisabled;
    }

    public boolean isNewsfeedAdsEnabled() {
        return newsfeedAdsEnabled;
    }

    public boolean isNewsfeedBannerAdsEnabled() {
        return newsfeedBannerAdsEnabled;
    }

    public boolean isRandomPaymentPopupEnabled() {
        return randomPaymentPopupEnabled;
    }

    public boolean isRecordAudioEnabled() {
        return recordAudioEnabled;
    }

    public boolean isRecordVideoEnabled() {
        return recordVideoEnabled;
    }

    public long getCountryId() {
        return countryId;
    }

    public boolean isDemoEnabled() {
        return demoEnabled;
    }

    public boolean hasPhotos() {
        return hasPhotos;
    }
}
