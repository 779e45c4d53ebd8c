/*
 * Stand-in for the badgeview library (q.rorbin.badgeview), which no registry serves: a round badge
 * with a short text, drawn over the top right corner of the view it is bound to. Written from the
 * app's calls.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {
    /** The text shown; an empty text hides the badge. */
    public String text;
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float padding;
    private float offsetX;
    private float offsetY;

    public QBadgeView(Context context) {
        super(context);
        foreground.setTextAlign(Paint.Align.CENTER);
        setVisibility(GONE);
    }

    private float px(float value, boolean scaled, int unit) {
        return scaled ? TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics()) : value;
    }

    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = px(padding, isDpValue, TypedValue.COMPLEX_UNIT_DIP);
        invalidate();
        return this;
    }

    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        foreground.setTextSize(px(size, isSpValue, TypedValue.COMPLEX_UNIT_SP));
        invalidate();
        return this;
    }

    public Badge setBadgeTextColor(int color) {
        foreground.setColor(color);
        invalidate();
        return this;
    }

    public Badge setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
        return this;
    }

    /** No shadow is drawn either way: the app asks for none. */
    public Badge setShowShadow(boolean showShadow) {
        return this;
    }

    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = px(offsetX, isDpValue, TypedValue.COMPLEX_UNIT_DIP);
        this.offsetY = px(offsetY, isDpValue, TypedValue.COMPLEX_UNIT_DIP);
        invalidate();
        return this;
    }

    /** The badge lives in the target's overlay and covers the whole target. */
    public Badge bindTarget(View view) {
        ((ViewGroup) view).getOverlay().add(this);
        // a layout without a background skips its own draw, and the overlay with it
        view.setWillNotDraw(false);
        layout(0, 0, view.getWidth(), view.getHeight());
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                layout(0, 0, right - left, bottom - top));
        return this;
    }

    public Badge setBadgeText(String text) {
        this.text = text;
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        invalidate();
        return this;
    }

    /** Hides at once; there is no animation. */
    public void hide(boolean animate) {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetrics metrics = foreground.getFontMetrics();
        float radius = Math.max(metrics.descent - metrics.ascent, foreground.measureText(text)) / 2 + padding;
        float x = getWidth() - radius - offsetX;
        float y = radius + offsetY;
        canvas.drawCircle(x, y, radius, background);
        canvas.drawText(text, x, y - (metrics.ascent + metrics.descent) / 2, foreground);
    }
}
