/* Stand-in for androidx.core's BlendModeColorFilterCompat (an AAR that cannot be reached here): builds the platform filter for a colour and mode. */
package androidx.core.graphics;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.ColorFilter;

public final class BlendModeColorFilterCompat {
  private BlendModeColorFilterCompat() {}

  public static ColorFilter createBlendModeColorFilterCompat(int color, BlendModeCompat mode) {
    return new BlendModeColorFilter(color, BlendMode.valueOf(mode.name()));
  }
}
