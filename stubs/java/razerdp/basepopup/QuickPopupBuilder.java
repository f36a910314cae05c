// Stand-in for BasePopup's QuickPopupBuilder: builds a QuickPopup from a layout and a config.
package razerdp.basepopup;

import android.content.Context;

import androidx.fragment.app.Fragment;

import razerdp.widget.QuickPopup;

public class QuickPopupBuilder {

    private final Context context;
    private int layoutId;
    private QuickPopupConfig config = QuickPopupConfig.generateDefault();

    private QuickPopupBuilder(Context context) {
        this.context = context;
    }

    public static QuickPopupBuilder with(Context context) {
        return new QuickPopupBuilder(context);
    }

    public static QuickPopupBuilder with(Fragment fragment) {
        return new QuickPopupBuilder(fragment.requireContext());
    }

    public QuickPopupBuilder contentView(int layoutRes) {
        layoutId = layoutRes;
        return this;
    }

    public QuickPopupBuilder config(QuickPopupConfig config) {
        this.config = config;
        return this;
    }

    public QuickPopup build() {
        QuickPopup popup = new QuickPopup(context, layoutId, config.clicks,
                config.showAnimation, config.dismissAnimation);
        popup.setPopupGravity(config.gravity);
        popup.setBackPressEnable(config.backpressEnable);
        popup.setOutSideDismiss(config.outSideDismiss);
        return popup;
    }
}
