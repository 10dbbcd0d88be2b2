/*
 * Stand-in for an ad network's banner adapter (the ad network is not rebuilt): its banner is a
 * plain grey placeholder view, shown and hidden through AndroidRegularBanner, and a tap on it is
 * reported as the ad's click.
 */
package com.ixvotix.ads;

import android.graphics.Color;
import android.view.View;

import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.regularbanner.AndroidRegularBanner;

public class StandInBanner extends AndroidRegularBanner {
    private final View view;

    public StandInBanner(ZAdContext context) {
        super(context);
        view = new View(getMainActivity());
        view.setBackgroundColor(Color.GRAY);
        view.setLayoutParams(getLayoutParams());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StandInBanner.this.onClick();
            }
        });
    }

    public View getView() {
        return view;
    }

    public void show() {
        showBanner(view);
    }

    public void hide() {
        hideBanner(view);
    }

    public void destroy() {
        destroyBanner();
    }

    @Override
    protected native void nativeOnClick();
}
