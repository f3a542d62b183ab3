// Stand-in for the BadgeView library's QBadgeView (q.rorbin.badgeview): draws a count bubble over
// the view it is bound to.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private int gravity = Gravity.TOP | Gravity.END;

    public QBadgeView(Context context) {
        super(context);
    }

    /**
     * Puts target and this badge into a FrameLayout that takes target's place (its layout
     * params, and its id so that sibling rules still find it), the badge on top.
     */
    public Badge bindTarget(View target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            throw new IllegalStateException("The badge target must have a parent");
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup.LayoutParams params = target.getLayoutParams();
        FrameLayout container = new FrameLayout(getContext());
        container.setId(target.getId());
        int index = parent.indexOfChild(target);
        parent.removeViewAt(index);
        if (params == null) {
            parent.addView(container, index);
            container.addView(target);
        } else {
            parent.addView(container, index, params);
            // A 0 size (a weight or a constraint) now applies to the container, which target fills.
            container.addView(target, new FrameLayout.LayoutParams(
                    params.width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.width,
                    params.height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.height));
        }
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Negative numbers draw nothing here as well, whereas the library draws a small dot for
        // them and hides the badge only at 0.
        if (number <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        String text = number > 99 ? "99+" : String.valueOf(number);
        paint.setTextSize(11 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        int height = (int) (paint.getTextSize() + 4 * density);
        int width = Math.max(height, (int) (paint.measureText(text) + 8 * density));
        Rect bubble = new Rect();
        Gravity.apply(gravity, width, height, new Rect(0, 0, getWidth(), getHeight()), bubble,
                getLayoutDirection());
        paint.setColor(0xFFE84E40);
        float corner = height / 2f;
        canvas.drawRoundRect(bubble.left, bubble.top, bubble.right, bubble.bottom, corner, corner, paint);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, bubble.exactCenterX(),
                bubble.exactCenterY() - (metrics.ascent + metrics.descent) / 2, paint);
    }
}
