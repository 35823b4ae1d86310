/*
 * Wraps a single Tapjoy offerwall placement for the current user. Call loadOfferwall first to
 * create the placement and request content, then call showOfferwall to display it once content is
 * ready.
 */
package app.ui;

import android.app.Activity;

import app.inbox.AppConfig;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.Serializable;

/**
 * The placement is transient, so after deserialization it is null and showOfferwall does nothing
 * until loadOfferwall runs again. type and provider survive serialization.
 */
public class Offerwall implements Serializable {

    private int type;
    private String provider;

    private transient TJPlacement placement;

    /**
     * Sets fixed values; the config argument is not read.
     */
    public void configure(AppConfig config) {
        provider = "Tapjoy";
        type = 1;
    }

    public int getType() {
        return type;
    }

    public String getProvider() {
        return provider;
    }

    public void loadOfferwall(long userId) {
        Tapjoy.setUserID(Long.toString(userId));
        // After the user dismisses the offerwall, the listener requests new content so a later
        // showOfferwall call can succeed.
        placement = Tapjoy.getPlacement("OfferwallPlacement", new TJPlacementListener() {
            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                placement.requestContent();
            }

            @Override
            public void onClick(TJPlacement tjPlacement) {
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            }

            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
            }
        });

        // Content is requested at once only when Tapjoy is already connected. Otherwise the
        // placement stays without content until a dismiss triggers a request.
        if (Tapjoy.isConnected())
        {
            placement.requestContent();
        }
    }

    public void showOfferwall(Activity activity) {
        // Does nothing if loadOfferwall has not run or no content has arrived yet.
        if (placement != null && placement.isContentReady()) {
            placement.showContent();
        }
    }
}
