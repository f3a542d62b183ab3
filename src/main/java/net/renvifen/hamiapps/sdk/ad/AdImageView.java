/*
 * Draws an image whose measured size follows a banner rule: the width comes from the parent's
 * bound or else the screen width, and unless the parent fixes the height, the height is one eighth
 * of the width after capping that width at the screen width and the result at any height limit.
 * The context given to each constructor is kept so onMeasure can ask DeviceInfo for the screen
 * width.
 */
package net.renvifen.hamiapps.sdk.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.renvifen.hamiapps.sdk.util.AppLog;
import net.renvifen.hamiapps.sdk.util.DeviceInfo;

public class AdImageView extends ImageView {
    
    private static final String logTag = AdImageView.class.getSimpleName();
    
    /**
     * Set by every constructor, so it is in place before any measure pass needs it for DeviceInfo.
     */
    private Context context = null;
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (AdLogFlags.debugLogging) AppLog.debug(logTag, "onDraw()");
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measurement runs first and is then replaced by the setMeasuredDimension
        // call at the end, which Android requires onMeasure to make.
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
        
        // With UNSPECIFIED width the screen width is used, e.g. a 480 screen gives 480; the spec
        // size is taken only when the parent gives a bound.
        int measuredWidth  = (mode1 == MeasureSpec.AT_MOST || mode1 == MeasureSpec.EXACTLY) ? width : sW;
        int measuredHeight = 0;
        
        // An EXACTLY height wins and the width is not capped on this path, so width EXACTLY 1000
        // with height EXACTLY 50 on a 480 screen measures 1000 by 50.
        if (mode2 == MeasureSpec.EXACTLY) {
            measuredHeight = height;
        } else {
            // width is capped at the screen width, height is an eighth of it
            measuredWidth  = measuredWidth > sW ? sW : measuredWidth;
            measuredHeight = (int)Math.floor((double)(measuredWidth)/8.);
            // Example: width 480 with AT_MOST 100 gives 480/8 = 60. AT_MOST 50 gives 50. In
            // UNSPECIFIED mode the eighth of the width is kept.
            measuredHeight = mode2 == MeasureSpec.AT_MOST && measuredHeight > height ? height : measuredHeight;
        }
        
        if (AdLogFlags.debugLogging) {
            AppLog.debug(logTag, "measuredWidth=" + measuredWidth);
            AppLog.debug(logTag, "measuredheight=" + measuredHeight);
        }
        
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    
    public AdImageView(Context context) {
        super(context);
        this.context = context;
    }
    
    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public AdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
}
