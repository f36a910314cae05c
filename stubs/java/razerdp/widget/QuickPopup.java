// Stand-in for BasePopup's QuickPopup: a BasePopupWindow that inflates one layout and wires its
// clicks (made by QuickPopupBuilder).
package razerdp.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import java.util.Map;

import razerdp.basepopup.BasePopupWindow;

public class QuickPopup extends BasePopupWindow {

    private final int layoutId;
    private final Map<Integer, View.OnClickListener> clicks;
    private final Animation showAnimation;
    private final Animation dismissAnimation;

    public QuickPopup(Context context, int layoutId, Map<Integer, View.OnClickListener> clicks,
                      Animation showAnimation, Animation dismissAnimation) {
        super(context, true);
        this.layoutId = layoutId;
        this.clicks = clicks;
        this.showAnimation = showAnimation;
        this.dismissAnimation = dismissAnimation;
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(layoutId);
    }

    @Override
    public void onViewCreated(View contentView) {
        for (Map.Entry<Integer, View.OnClickListener> click : clicks.entrySet()) {
            View view = contentView.findViewById(click.getKey());
            if (view != null) view.setOnClickListener(click.getValue());
        }
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return showAnimation;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return dismissAnimation;
    }
}
