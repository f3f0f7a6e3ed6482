/*
 * Checks Price against exact strings: prices made from cents and from text are equal, and add and
 * subtract round their argument to cents unless the fractional-cents forms are used. It also
 * checks that divide keeps seven places, round goes half up, and a rounding mode other than
 * HALF_UP is refused.
 */
package com.calvotro.core.internal.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.RoundingMode;
import org.junit.Test;

public class PriceTest {

  /**
   * 1050 cents print as 10.50, and 10.5 equals 10.50 because equality goes by numeric value, not
   * scale.
   */
  @Test
  public void pricesFromCentsAndTextAreEqualByValue() {
    assertEquals("10.50", new Price(1050L).toString());
    assertEquals(1050L, new Price("10.50").getCents());
    assertEquals(new Price(1050L), new Price("10.5"));
    assertEquals(Decimal.ZERO, new Decimal("0.00"));
  }

  /**
   * 0.126 rounds to 0.13 first, giving 10.50 + 0.13 = 10.63 and 10.50 - 0.13 = 10.37; the
   * fractional forms keep 10.626 and 10.374.
   */
  @Test
  public void addAndSubtractRoundTheArgumentUnlessFractionalCentsAreKept() {
    Price price = new Price("10.50");
    Price fraction = new Price("0.126");

    assertEquals("10.63", price.add(fraction).toString());
    assertEquals("10.626", price.addFractionalCents(fraction).toString());
    assertEquals("10.37", price.subtract(fraction).toString());
    assertEquals("10.374", price.subtractFractionalCents(fraction).toString());
  }

  /**
   * 10.00 × 8.25 / 100 = 0.825 at seven places; rounding gives 0.83, larger than 0.825, which the
   * comparisons check both ways.
   */
  @Test
  public void multiplyDivideAndRoundHalfUp() {
    Price tax = new Price("10.00").multiply(new Decimal("8.25")).divide(Price.HUNDRED);

    assertEquals("0.8250000", tax.toString());
    assertEquals("0.83", tax.round().toString());
    assertEquals("3.3333333", new Price("10.00").divide(new Decimal("3")).toString());
    assertTrue(tax.isLessThan(tax.round()));
    assertTrue(tax.round().isGreaterThan(tax));
  }

  /**
   * Only HALF_UP is accepted, so HALF_EVEN is expected to throw.
   */
  @Test(expected = IllegalArgumentException.class)
  public void onlyHalfUpRoundingIsAccepted() {
    new Price("1.00").setScale(1, RoundingMode.HALF_EVEN);
  }
}
