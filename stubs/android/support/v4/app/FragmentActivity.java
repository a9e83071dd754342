// Stand-in for the support library's FragmentActivity (not served here): only the retained-instance
// hook that the screens override, fed from the framework's onRetainNonConfigurationInstance.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the custom object as is, unlike the library, which wraps it with fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
