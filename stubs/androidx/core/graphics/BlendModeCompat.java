/* Stand-in for androidx.core's BlendModeCompat (an AAR that cannot be reached here): the modes motion.WindowOrActivityListener uses. */
package androidx.core.graphics;

public enum BlendModeCompat {
  CLEAR,
  SRC_IN,
  SRC_OVER
}
