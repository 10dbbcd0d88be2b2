package com.zaldelix.ctrm;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zf.GameView;
import com.zf.ZActivity;

/**
 * The launcher activity: the game in a CTRMView, with widget intents given their codes.
 */
public class CTRMActivity extends ZActivity {

    @Override
    protected GameView createGameView(RelativeLayout layout) {
        return new CTRMView(this, layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ZActivity.onCreate clears the interpreter, so it is set after it.
        setIntentInterpreter(new WidgetIntentInterpreter());
    }
}
