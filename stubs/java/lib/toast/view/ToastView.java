// Stand-in for lib.toast.view.ToastView (a styled toast library): a plain android.widget.Toast.
package lib.toast.view;

import android.app.Activity;
import android.widget.Toast;

public class ToastView {

    private final Toast toast;

    private ToastView(Toast toast) {
        this.toast = toast;
    }

    public static ToastView makeText(Activity activity, String text) {
        return new ToastView(Toast.makeText(activity, text, Toast.LENGTH_SHORT));
    }

    public void show() {
        toast.show();
    }
}
