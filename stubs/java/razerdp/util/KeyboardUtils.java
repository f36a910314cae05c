// Stand-in for BasePopup's KeyboardUtils: asks the input method manager about the soft keyboard.
package razerdp.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import razerdp.basepopup.BasePopupSDK;

public class KeyboardUtils {

    public static boolean isOpen() {
        InputMethodManager imm = (InputMethodManager) BasePopupSDK.getApplication()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.isAcceptingText();
    }

    public static void close(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
