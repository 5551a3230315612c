package com.brivono.fs.trframework;

/** Small math helpers shared by the transition and binding code. */
public final class MathUtil {

  /** Returns {@code c + f * (a - b)}; with a = end and b = c = start this is a linear interpolation. */
  public static float interpolate(float a, float b, float f, float c) {
    return (a - b) * f + c;
  }
}
