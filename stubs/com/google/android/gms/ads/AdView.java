// Stand-in for the ad service's AdView (the ad service is not rebuilt here): a plain box of the
// ad's size that turns grey once an ad is loaded, so that the screen shows where the banner sits.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Sizes itself from the given AdSize in dp and turns grey on loadAd, fetching no ad.
 */
public class AdView extends View {

    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(mAdSize.widthDp * density), Math.round(mAdSize.heightDp * density));
    }
}
