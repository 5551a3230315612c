package binding;

import android.view.View;

/** What to do to the views under an activity's root view. */
public interface BindingSpec {
    void apply(View rootView);
}
