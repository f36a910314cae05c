// Stand-in for BasePopup's SimpleAnimationUtils: the vertical slide used by the popups.
package razerdp.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SimpleAnimationUtils {

    /** fromY and toY are fractions of the view's own height. */
    public static Animation getTranslateVerticalAnimation(float fromY, float toY, int durationMs) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(durationMs);
        animation.setFillAfter(true);
        return animation;
    }
}
