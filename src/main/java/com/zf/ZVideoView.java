/*
 * A VideoView whose measurement shrinks one side so that the view keeps the videoWidth:videoHeight
 * ratio. Until both values are positive, the default sizes are used unchanged.
 */
package com.zf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ZVideoView extends VideoView {
    protected int videoWidth;
    protected int videoHeight;

    public ZVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {

            // Cross-multiplying compares the two ratios without division. For example, a 1920x1080
            // video in a 1080x1080 space gives 1920*1080 > 1080*1080, so the height becomes
            // 1080*1080/1920 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
   

}
