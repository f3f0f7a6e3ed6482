package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A number whose arithmetic works on the double value; the scale is how many decimal places it is
 * meant to have. Results keep the larger scale and are rounded only where a scale is asked for.
 */
public class Decimal implements Comparable<Decimal> {
  public static final Decimal ZERO = new Decimal(0L);
  public static final Decimal ONE = new Decimal(1L);
  public static final Decimal HUNDRED = new Decimal(100L);

  /**
   * The scale divide uses when none is given, so 10.00 / 3 prints 3.3333333.
   */
  static final int FIXED_SCALE = 7;

  /**
   * A double, so sums and products can be slightly off; toString rounds to the scale, which keeps
   * this out of printed values.
   */
  protected final double value;
  protected final int scale;

  public Decimal(long lval) {
    this(lval, 0);
  }

  /** The unscaled value with the scale, e.g. 1050 and 2 give 10.50. */
  public Decimal(long unscaledValue, int scale) {
    this(BigDecimal.valueOf(unscaledValue, scale));
  }

  public Decimal(String valueString) {
    this(new BigDecimal(valueString));
  }

  private Decimal(BigDecimal bdval) {
    // The text's scale is kept, so "10.5" has scale 1 and "10.50" has scale 2, though both hold
    // the same double.
    this(bdval.doubleValue(), bdval.scale());
  }

  /** Keeps the double as it is. */
  public Decimal(double dbl, int newScale) {
    this.value = dbl;
    this.scale = newScale;
  }

  /** Rounds half up to the new scale. */
  public Decimal(Decimal dval, int newScale) {
    this(round(dval.value, newScale, RoundingMode.HALF_UP), newScale);
  }

  /**
   * Rounds the number's shortest decimal form, so 0.825 gives 0.83 although the double is stored
   * just below it.
   */
  private static double round(double dbl, int newScale, RoundingMode roundingMode) {
    // Any other mode throws; PriceTest expects HALF_EVEN to fail.
    if (roundingMode != RoundingMode.HALF_UP) {
      throw new IllegalArgumentException("RoundingMode.HALF_UP is the only accepted rounding mode");
    }
    return BigDecimal.valueOf(dbl).setScale(newScale, roundingMode).doubleValue();
  }

  public Decimal add(Decimal dval) {
    // Not rounded: 10.50 plus 0.126 has scale 3 and holds 10.626.
    return new Decimal(value + dval.value, Math.max(scale, dval.scale));
  }

  public Decimal multiply(Decimal dval) {
    return new Decimal(value * dval.value, Math.max(scale, dval.scale));
  }

  public Decimal multiply(BigDecimal bdval) {
    return new Decimal(value * bdval.doubleValue(), Math.max(scale, bdval.scale()));
  }

  public Decimal multiply(long lval) {
    // A whole-number factor adds no places, so the scale stays as it is.
    return new Decimal(value * lval, scale);
  }

  public Decimal multiply(Decimal dval, int newScale, RoundingMode roundingMode) {
    return new Decimal(round(value * dval.value, newScale, roundingMode), newScale);
  }

  public Decimal divide(Decimal dval) {
    return divide(dval, FIXED_SCALE, RoundingMode.HALF_UP);
  }

  public Decimal divide(Decimal dval, int newScale, RoundingMode roundingMode) {
    return new Decimal(round(value / dval.value, newScale, roundingMode), newScale);
  }

  public Decimal setScale(int newScale, RoundingMode roundingMode) {
    return new Decimal(round(value, newScale, roundingMode), newScale);
  }

  public long longValue() {
    // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
    return (long) value;
  }

  @Override
  public int compareTo(Decimal dval) {
    // Only the doubles are compared; the scale plays no part.
    return value < dval.value ? -1 : (value > dval.value ? 1 : 0);
  }

  /** Equal by numeric value whatever the scale, so 0 equals 0.00. */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof Decimal && compareTo((Decimal) obj) == 0;
  }

  @Override
  public int hashCode() {
    // Adding 0.0 turns -0.0 into 0.0, which equals it.
    return Double.hashCode(value + 0.0);
  }

  @Override
  public String toString() {
    // Pads or rounds to the scale, so 10.5 with scale 2 prints 10.50.
    return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
  }
}
