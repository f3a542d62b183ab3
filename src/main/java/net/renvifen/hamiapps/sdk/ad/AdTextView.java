/*
 * A TextView measured with the same banner rule as the ad image view: width from a bounded parent
 * spec or else the screen width, and height fixed only when the parent says EXACTLY, otherwise an
 * eighth of the width after capping that width at the screen width. Drawing is left to TextView.
 */
package net.renvifen.hamiapps.sdk.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import net.renvifen.hamiapps.sdk.util.AppLog;
import net.renvifen.hamiapps.sdk.util.DeviceInfo;

public class AdTextView extends TextView {
    
    private static final String logTag = AdTextView.class.getSimpleName();
    
    /**
     * Stored by each constructor so onMeasure can look up the screen width through DeviceInfo.
     */
    private Context context = null;
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (AdLogFlags.debugLogging) AppLog.debug(logTag, "onDraw()");
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calling super first lets TextView run its own text measurement, but that result is
        // replaced by the final setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (AdLogFlags.debugLogging) AppLog.debug(logTag, "onMeasure()");
        
        int sW = DeviceInfo.getScreenWidth(context);
        
        if (AdLogFlags.debugLogging) AppLog.debug(logTag, "screenWidth=" + sW);
        
        int width   = MeasureSpec.getSize(widthMeasureSpec);
        int mode1   = MeasureSpec.getMode(widthMeasureSpec);
        int height  = MeasureSpec.getSize(heightMeasureSpec);
        int mode2   = MeasureSpec.getMode(heightMeasureSpec);
        
        if (AdLogFlags.debugLogging) {
            if (mode1 == MeasureSpec.EXACTLY) {
                AppLog.debug(logTag, "wMode=EXACTLY, width=" + width);
            } else if (mode1 == MeasureSpec.AT_MOST) {
                AppLog.debug(logTag, "wMode=AT_MOST, width=" + width);
            } else if (mode1 == MeasureSpec.UNSPECIFIED) {
                AppLog.debug(logTag, "wMode=UNSPECIFIED, width=" + width);
            }
            
            if (mode2 == MeasureSpec.EXACTLY) {
                AppLog.debug(logTag, "hMode=EXACTLY, height=" + height);
            } else if (mode2 == MeasureSpec.AT_MOST) {
                AppLog.debug(logTag, "hMode=AT_MOST, height=" + height);
            } else if (mode2 == MeasureSpec.UNSPECIFIED) {
                AppLog.debug(logTag, "hMode=UNSPECIFIED, height=" + height);
            }
        }
        
        // AT_MOST and EXACTLY both take the spec size as the starting width; UNSPECIFIED falls
        // back to the screen width, e.g. 720 on a 720 screen.
        int measuredWidth  = (mode1 == MeasureSpec.AT_MOST || mode1 == MeasureSpec.EXACTLY) ? width : sW;
        int measuredHeight = 0;
        
        // With an exact height, for example EXACTLY 90, the height is 90 and the width keeps its
        // spec value even when it is wider than the screen.
        if (mode2 == MeasureSpec.EXACTLY) {
            measuredHeight = height;
        } else {
            // width is capped at the screen width, height is an eighth of it
            measuredWidth  = measuredWidth > sW ? sW : measuredWidth;
            // Flooring a non-negative double quotient matches integer division, so a width of 479
            // gives 59.
            measuredHeight = (int)Math.floor((double)(measuredWidth)/8.);
            // Example: a 720 width capped to a 480 screen gives 480/8 = 60 under AT_MOST 80.
            // AT_MOST 40 yields 40. Without AT_MOST, the eighth of the width is kept.
            measuredHeight = mode2 == MeasureSpec.AT_MOST && measuredHeight > height ? height : measuredHeight;
        }
        
        if (AdLogFlags.debugLogging) {
            AppLog.debug(logTag, "measuredWidth=" + measuredWidth);
            AppLog.debug(logTag, "measuredheight=" + measuredHeight);
        }
        
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    
    public AdTextView(Context context) {
        super(context);
        this.context = context;
    }
    
    public AdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public AdTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
}
