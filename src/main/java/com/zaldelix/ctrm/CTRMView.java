/*
 * Game view that first registers two font sets, then builds a CTRMRenderer. It gives the renderer
 * the view's JNI manager and the activity's assets, installs it, and records it in the JNI manager
 * under "renderer". The activity passed in must be a CTRMActivity, or the cast in the constructor
 * throws ClassCastException.
 */
package com.zaldelix.ctrm;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zf.GameView;
import com.zf.ZRenderer;
import com.zf.font.Fonts;
import com.zf.font.Fonts.FontParams;
import com.zf.font.Fonts.FontSet;
import com.zf.font.Fonts.FontSize;

public class CTRMView extends GameView {

    public CTRMView(FragmentActivity activity, RelativeLayout parent) {
        super(activity, parent);

        initFonts(activity.getAssets());

        renderer = new CTRMRenderer((CTRMActivity) activity);
        renderer.jniManager = jniManager;
        renderer.assetManager = activity.getAssets();
        setRenderer(renderer);
        jniManager.put("renderer", renderer);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    protected void initFonts(AssetManager assetManager) {

        // Shadow colour shared by the BIG set: alpha 135 of 255 with RGB 28, 2, 0.
        final int shadowColor = Color.argb(135, 28, 2, 0);

        // Each set holds three variants whose sizes grow from 21 to 42 to 65.5. In the BIG set,
        // the second setShadow argument tracks size at one tenth: 21 gives 2.1 and 42 gives 4.2.
        FontParams fp1 = new FontParams();
        // reset runs before any field is assigned, so every field not set below keeps the value
        // reset gives it.
        fp1.reset();
        fp1.size = 21;
        fp1.ascent = 9;
        fp1.descent = 8;
        fp1.leading = 4;
        fp1.bold = true;
        fp1.shadowDx = -5f;
        fp1.shadowDy = -12f;
        fp1.shadowBlur = 10f;
        fp1.setShadow(shadowColor, 2.1f, 0.45f, 0.5f, 2f);
        fp1.setColor(Color.WHITE);

        FontParams fp2 = new FontParams();
        fp2.reset();
        fp2.size = 42f;
        fp2.ascent = 17;
        fp2.descent = 17;
        fp2.leading = 5;
        fp2.bold = true;
        fp2.shadowDx = -2f;
        fp2.shadowDy = -12f;
        fp2.shadowBlur = 10f;
        fp2.setShadow(shadowColor, 4.2f, 0.7f, 1f, 4f);
        fp2.setColor(Color.WHITE);

        FontParams fp3 = new FontParams();
        fp3.reset();
        fp3.size = 65.5f;
        fp3.ascent = 26;
        fp3.descent = 27;
        fp3.leading = 10;
        fp3.bold = true;
        fp3.shadowDx = -2f;
        fp3.shadowDy = -12f;
        fp3.shadowBlur = 10f;
        fp3.setShadow(shadowColor, 6.5f, 1.05f, 1.4f, 5.6f);
        fp3.setColor(Color.WHITE);

        Fonts.register(FontSize.BIG, new FontSet(fp1, fp2, fp3));

        // The SMALL variants follow the BIG layout at sizes 17.5, 35 and 54.5 but never call
        // setShadow. Only their shadow offset and blur fields are set, and shadowColor is not
        // applied to them.
        FontParams fp1_small = new FontParams();
        fp1_small.reset();
        fp1_small.size = 17.5f;
        fp1_small.ascent = 6.5f;
        fp1_small.descent = 8;
        fp1_small.leading = 1;
        fp1_small.bold = true;
        fp1_small.shadowDx = -2f;
        fp1_small.shadowDy = -12f;
        fp1_small.shadowBlur = 10f;
        fp1_small.setColor(Color.WHITE);

        FontParams fp2_small = new FontParams();
        fp2_small.reset();
        fp2_small.size = 35f;
        fp2_small.ascent = 13;
        fp2_small.descent = 16;
        fp2_small.leading = 2;
        fp2_small.bold = true;
        fp2_small.shadowDx = -2f;
        fp2_small.shadowDy = -12f;
        fp2_small.shadowBlur = 10f;
        fp2_small.setColor(Color.WHITE);

        FontParams fp3_small = new FontParams();
        fp3_small.reset();
        fp3_small.size = 54.5f;
        fp3_small.ascent = 20;
        fp3_small.descent = 25;
        fp3_small.leading = 4;
        fp3_small.bold = true;
        fp3_small.shadowDx = -2f;
        fp3_small.shadowDy = -12f;
        fp3_small.shadowBlur = 10f;
        fp3_small.setColor(Color.WHITE);

        Fonts.register(FontSize.SMALL, new FontSet(fp1_small, fp2_small, fp3_small));
    }
}
