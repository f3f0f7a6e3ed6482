/*
 * Money value built on Decimal that overrides the arithmetic to return Price, so chained results
 * stay prices. Results keep the larger operand scale until round() brings them back to two places
 * with HALF_UP. add and subtract round only their argument, while the FractionalCents variants
 * combine values exactly. Any rounding mode other than HALF_UP is rejected.
 */
package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Price extends Decimal {
  public static final Decimal HUNDRED = new Decimal(100L);
  public static final Price ZERO = new Price(0L);

  /*
   * Price is only designed to be two points, e.g., floating 0.01, however for
   * operations such as percentages and average we need a higher number of decimal places.
   * Set the scale to 7 and round the values up to 7 decimal places.
   */
  public static Price divideFixedScale(Price n, Decimal d) {
    return n.divide(d, FIXED_SCALE, RoundingMode.HALF_UP);
  }

  public Price(long cents) {
    super(cents, 2);
  }

  public Price(String amountString) {
    super(amountString);
  }

  public Price(double dbl, int newScale) {
    super(dbl, newScale);
  }

  public Price(Price pval, int newScale) {
    super(pval, newScale);
  }

  public Price(Decimal dval, int newScale) {
    super(dval, newScale);
  }

  /**
   * Moves the value two places and rounds half up to a whole number, keeping its sign; Calc uses
   * that sign for flat tax.
   */
  public long getCents() {
    return this.multiply(HUNDRED, 0, RoundingMode.HALF_UP).longValue();
  }

  @Override
  public Price multiply(Decimal dval) {
    // The result takes the larger scale, so a two-place price times a longer-scale ratio keeps the
    // extra places until round().
    return new Price(value * dval.value, Math.max(scale, dval.scale));
  }

  @Override
  public Price multiply(BigDecimal bdval) {
    return new Price(value * bdval.doubleValue(), Math.max(scale, bdval.scale()));
  }

  @Override
  public Price divide(Decimal dval, int newScale, RoundingMode newRoundingMode) {
    // Only HALF_UP is accepted, matching setScale.
    if (newRoundingMode != RoundingMode.HALF_UP) {
      throw new IllegalArgumentException();
    }

    return new Price(super.divide(dval, newScale, newRoundingMode), newScale);
  }

  @Override
  public Price divide(Decimal n) {
    return divideFixedScale(this, n);
  }

  public Price add(Price p) {
    // Rounds p to cents first; fractional cents already in this value are kept.
    return addFractionalCents(Price.round(p));
  }

  public Price addFractionalCents(Price p) {
    return new Price(value + p.value, Math.max(scale, p.scale));
  }

  public Price subtract(Price p) {
    return subtractFractionalCents(Price.round(p));
  }

  public Price subtractFractionalCents(Price p) {
    return new Price(value - p.value, Math.max(scale, p.scale));
  }

  @Override
  public Price setScale(int newScale, RoundingMode newRoundingMode) {
    if (newRoundingMode != RoundingMode.HALF_UP) {
      throw new IllegalArgumentException("RoundingMode.HALF_UP is the only accepted rounding mode");
    }

    // Returns the same instance when no rescaling is needed.
    if (this.scale == newScale) {
      return this;
    } else {
      return new Price(this, newScale);
    }
  }

  public boolean isLessThan(Price p) {
    return compareTo(p) < 0;
  }

  public boolean isGreaterThan(Price p) {
    return compareTo(p) > 0;
  }

  public Price round() {
    return this.setScale(2, RoundingMode.HALF_UP);
  }

  public static Price round(Price p) {
    return p.round();
  }
}
