// Stand-in for BasePopup 2.x's BasePopupWindow: the content view is shown in a real
// android.widget.PopupWindow over a dimmed activity, placed by the popup gravity.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import razerdp.util.SimpleAnimationUtils;

public abstract class BasePopupWindow {

    private final Context context;
    private View contentView;
    private PopupWindow window;
    private boolean closing;
    private int popupGravity = Gravity.CENTER;
    private boolean outSideDismiss = true;
    private boolean backPressEnable = true;

    public BasePopupWindow(Context context) {
        this(context, false);
    }

    /** The content view is made at once, unless delayInit (then on the first show or findViewById). */
    public BasePopupWindow(Context context, boolean delayInit) {
        this.context = context;
        if (!delayInit) contentView();
    }

    public abstract View onCreateContentView();

    /** Runs once, right after onCreateContentView. */
    public void onViewCreated(View contentView) {
    }

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }

    public Context getContext() {
        return context;
    }

    public View createPopupById(int layoutResId) {
        return LayoutInflater.from(context).inflate(layoutResId, new FrameLayout(context), false);
    }

    public <T extends View> T findViewById(int id) {
        return contentView().findViewById(id);
    }

    public BasePopupWindow setPopupGravity(int gravity) {
        popupGravity = gravity;
        return this;
    }

    public boolean isOutSideDismiss() {
        return outSideDismiss;
    }

    public void setOutSideDismiss(boolean outSideDismiss) {
        this.outSideDismiss = outSideDismiss;
    }

    public boolean isBackPressEnable() {
        return backPressEnable;
    }

    public void setBackPressEnable(boolean backPressEnable) {
        this.backPressEnable = backPressEnable;
    }

    /** Back while showing: returns true when handled (by default it dismisses, if enabled). */
    public boolean onBackPressed() {
        if (backPressEnable) {
            dismiss();
            return true;
        }
        return false;
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    public void showPopupWindow() {
        Activity activity = activity(context);
        if (activity == null || activity.isFinishing() || isShowing()) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWindowToken() == null) {
            // not attached yet (called from onCreate): show once it is
            decor.post(this::showPopupWindow);
            return;
        }
        View content = contentView();
        if (window == null) {
            FrameLayout root = new FrameLayout(context);
            root.setBackgroundColor(0x80000000);
            root.setOnClickListener(v -> {
                if (outSideDismiss) dismiss();
            });
            content.setClickable(true);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            root.addView(content, lp instanceof ViewGroup.MarginLayoutParams
                    ? new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp)
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            window = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
                @Override
                public void dismiss() {
                    // The window fills the screen, so PopupWindow dismisses itself only on Back.
                    if (closing) super.dismiss();
                    else onBackPressed();
                }
            };
        }
        ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = popupGravity;
        window.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
        Animation show = onCreateShowAnimation();
        if (show != null) content.startAnimation(show);
    }

    public void dismiss() {
        if (!isShowing() || closing) {
            return;
        }
        closing = true;
        Animation hide = onCreateDismissAnimation();
        if (hide == null) {
            close();
            return;
        }
        hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                close();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(hide);
    }

    protected Animation getTranslateVerticalAnimation(float fromY, float toY, int durationMs) {
        return SimpleAnimationUtils.getTranslateVerticalAnimation(fromY, toY, durationMs);
    }

    private void close() {
        contentView.clearAnimation();
        window.dismiss();
        closing = false;
    }

    private View contentView() {
        if (contentView == null) {
            contentView = onCreateContentView();
            onViewCreated(contentView);
        }
        return contentView;
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
