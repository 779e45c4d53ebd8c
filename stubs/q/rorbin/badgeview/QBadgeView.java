/*
 * Stand-in for the badgeview library (q.rorbin.badgeview), which no registry serves. (issue 9)
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.view.View;

public class QBadgeView extends View implements Badge {
    public QBadgeView(Context context) {
        super(context);
    }

    public Badge setBadgePadding(float padding, boolean isDpValue) {
        return this;
    }

    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        return this;
    }

    public Badge setBadgeTextColor(int color) {
        return this;
    }

    public Badge setBadgeBackgroundColor(int color) {
        return this;
    }

    public Badge setShowShadow(boolean showShadow) {
        return this;
    }

    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        return this;
    }

    public Badge bindTarget(View view) {
        return this;
    }

    public Badge setBadgeText(String text) {
        return this;
    }

    public void hide(boolean animate) {
    }
}
