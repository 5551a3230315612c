/* Stand-in for Material Components' ShapeAppearanceModel (an AAR that cannot be reached here): the nested type motion.RelativeCornerSizeOperator implements. */
package com.google.android.material.shape;

public final class ShapeAppearanceModel {
  private ShapeAppearanceModel() {}

  /** Maps one corner size to another. */
  public interface CornerSizeUnaryOperator {
    CornerSize apply(CornerSize cornerSize);
  }
}
