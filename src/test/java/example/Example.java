/*
 * A single Robolectric test that calls each package's main jobs and prints the results, one
 * section per package, in a fixed order. The sections share the one Application from
 * RuntimeEnvironment. After its own checks of the crypters, network forwarding and motion helpers,
 * it calls the static run methods of the other example classes one after another.
 * FrameworkExample, LockExample and SyncExample each call initFramework and end with
 * resetSharedFramework, so none of them leaves a shared framework for the next.
 */
package example;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.RectF;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.transition.platform.VisibilityAnimatorProvider;
import com.reactnativecommunity.netinfo.NetworkCallbackConnectivityReceiver;
import jose.crypto.PasswordBasedCrypter;
import jose.crypto.RsaKeyCrypter;
import media.network.MediaStoreDownloads;
import media.network.NetworkChangeForwarder;
import motion.AnimatorVisibility;
import motion.RelativeCornerSizeOperator;
import motion.TransitionUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The project's example: calls each package's main jobs on made-up input and prints what comes
 * back. Robolectric is the Android host. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    System.out.println("== jose.crypto");
    // The empty braces create anonymous subclasses, which is how both crypters are built here and
    // in CrypterTest.
    System.out.println("RSA algorithms: " + new RsaKeyCrypter() {}.supportedJWEAlgorithms());
    System.out.println("PBES2 algorithms: " + new PasswordBasedCrypter("made-up".getBytes()) {}.supportedJWEAlgorithms());
    // An empty password throws IllegalArgumentException, and its message is printed.
    try {
      new PasswordBasedCrypter(new byte[0]) {};
    } catch (IllegalArgumentException e) {
      System.out.println("empty password: " + e.getMessage());
    }

    System.out.println("== media.network");
    System.out.println("downloads: " + MediaStoreDownloads.getDownloadsUri());
    // The forwarder passes network changes to the receiver, which calls the lambda with the
    // network type and whether the internet is reachable.
    NetworkChangeForwarder forwarder = new NetworkChangeForwarder(new NetworkCallbackConnectivityReceiver(
        (type, reachable) -> System.out.println("network: " + type + ", internet reachable " + reachable)));
    // The capabilities carry a cellular transport and the internet capability, so the change below
    // reports a cellular network.
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    org.robolectric.Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    org.robolectric.Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    forwarder.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
    // onLost is called with a null Network, which exercises the lost path without a network
    // object.
    forwarder.onLost(null);

    System.out.println("== motion");
    // 0.4 lies halfway through the 0.2 to 0.6 window ((0.4 - 0.2) / (0.6 - 0.2) = 0.5), so a
    // linear blend of 10 and 20 over that window gives 15.
    System.out.println("lerp(10, 20) at 0.4 of 0.2..0.6: " + TransitionUtils.lerp(10f, 20f, 0.2f, 0.6f, 0.4f));
    System.out.println("lerpInt(10, 20) at 0.75: " + TransitionUtils.lerpInt(10, 0f, 1f, 20, 0.75f));
    FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
    // The root's id is the one that findAncestorById looks for first. text2 sits on no ancestor,
    // so the second lookup throws IllegalArgumentException.
    root.setId(android.R.id.text1);
    View child = new View(root.getContext());
    root.addView(child);
    // Laying the child out at 100 by 40 gives it bounds, which getScreenBounds needs.
    child.layout(0, 0, 100, 40);
    System.out.println("screen bounds: " + TransitionUtils.getScreenBounds(child));
    System.out.println("ancestor found: " + (TransitionUtils.findAncestorById(android.R.id.text1, child) == root));
    try {
      TransitionUtils.findAncestorById(android.R.id.text2, child);
    } catch (IllegalArgumentException e) {
      System.out.println("no ancestor: " + e.getMessage());
    }
    RelativeCornerSize corner = (RelativeCornerSize)
        new RelativeCornerSizeOperator(new RectF(0, 0, 100, 48)).apply(new AbsoluteCornerSize(12));
    System.out.println("12 px corner at height 48: " + corner.getRelativePercent());
    // One fade provider serves as both the primary and the secondary provider, and the printed
    // count is the number of child animators in the resulting set.
    VisibilityAnimatorProvider fade = new VisibilityAnimatorProvider() {
      @Override public Animator createAppear(ViewGroup r, View v) { return ObjectAnimator.ofFloat(v, View.ALPHA, 0f, 1f); }
      @Override public Animator createDisappear(ViewGroup r, View v) { return ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0f); }
    };
    System.out.println("animators played together: "
        + new AnimatorVisibility(fade, fade) {}.createAnimatorSet(root, child, true).getChildAnimations().size());

    System.out.println("== com.oblevex.justinmobile (HCE, key tags, BLE parameters)");
    // The examples below run in sequence on the same Application, each doing its own setup.
    HceExample.run();

    System.out.println("== json");
    json.JsonExample.run();
    System.out.println("== com.brivono.fs.trframework (start, settings, logs, Bluetooth)");
    FrameworkExample.run();
    System.out.println("== com.brivono.fs.trframework (discovery and lock operations)");
    LockExample.run();
    System.out.println("== com.brivono.fs.trframework (sync)");
    SyncExample.run();
    System.out.println("== com.evrivo.developmentkit");
    DevelopmentKitExample.run();
  }
}
