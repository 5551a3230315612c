package binding;

import android.os.Handler;
import android.view.View;

/** One spec bound to one root view; the spec is applied on the handler's thread. */
public final class ViewBinding implements Runnable {
    public final View rootView;
    public final BindingSpec spec;

    public ViewBinding(View rootView, BindingSpec spec, Handler handler) {
        this.rootView = rootView;
        this.spec = spec;
        handler.post(this);
    }

    @Override
    public void run() {
        spec.apply(rootView);
    }
}
