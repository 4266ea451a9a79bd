/*
 * Stand-in for Google Mobile Ads' AdView: a banner view of the ad's size that loads from the ad
 * service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private final AdUnit ad;
    private AdSize size;

    public AdView(Context context) {
        super(context);
        ad = new AdUnit(context);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdUnitId(String unitId) {
        ad.setAdUnitId(unitId);
    }

    public void setAdListener(AdListener listener) {
        ad.setAdListener(listener);
    }

    /**
     * No check here that the size and unit id are set; the real AdView throws
     * IllegalStateException on such a load.
     */
    public void loadAd(AdRequest request) {
        ad.loadAd(request);
    }

    public void pause() {
        ad.log("pause");
    }

    public void resume() {
        ad.log("resume");
    }

    public void destroy() {
        ad.log("destroy");
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize(size.getWidthInPixels(getContext()), widthSpec),
                resolveSize(size.getHeightInPixels(getContext()), heightSpec));
    }
}
