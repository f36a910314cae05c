// Stand-in for BasePopupSDK: hands out the running Application.
package razerdp.basepopup;

import android.app.Application;

public class BasePopupSDK {

    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
