// Stand-in for the support library's AlertDialog under its shrunk name c, with its Builder as c.a
// (not served here): a framework AlertDialog set up from the builder's calls.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Title. */
        public a a(int titleId) { dialog.setTitle(titleId); return this; }
        /** Message. */
        public a b(CharSequence message) { dialog.setMessage(message); return this; }
        /** Content view. */
        public a a(View view) { dialog.setView(view); return this; }
        /** Positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }
        /** Negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }
        public a a(DialogInterface.OnCancelListener listener) { dialog.setOnCancelListener(listener); return this; }

        /** Create. */
        public c a() {
            return dialog;
        }
    }
}
