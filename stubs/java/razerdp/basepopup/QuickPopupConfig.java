// Stand-in for BasePopup's QuickPopupConfig: what a QuickPopup shows and which clicks it wires.
package razerdp.basepopup;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuickPopupConfig {

    int gravity = Gravity.CENTER;
    Animation showAnimation;
    Animation dismissAnimation;
    boolean backpressEnable = true;
    boolean outSideDismiss = true;
    final Map<Integer, View.OnClickListener> clicks = new LinkedHashMap<>();

    public static QuickPopupConfig generateDefault() {
        return new QuickPopupConfig();
    }

    public QuickPopupConfig gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public QuickPopupConfig withShowAnimation(Animation animation) {
        showAnimation = animation;
        return this;
    }

    public QuickPopupConfig withDismissAnimation(Animation animation) {
        dismissAnimation = animation;
        return this;
    }

    public QuickPopupConfig backpressEnable(boolean enable) {
        backpressEnable = enable;
        return this;
    }

    public QuickPopupConfig outSideDismiss(boolean dismiss) {
        outSideDismiss = dismiss;
        return this;
    }

    public QuickPopupConfig withClick(int viewId, View.OnClickListener listener) {
        clicks.put(viewId, listener);
        return this;
    }
}
