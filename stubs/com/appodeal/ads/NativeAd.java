package com.appodeal.ads;

/**
 * Stand-in for the Appodeal SDK's native ad (not served): a loaded ad's texts. The stand-in
 * Appodeal never loads one.
 */
public class NativeAd {

    private final String title;
    private final String description;
    private final String callToAction;

    public NativeAd(String title, String description, String callToAction) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCallToAction() {
        return callToAction;
    }
}
