/*
 * Never calls the Validator directly: each test goes through Calc with Fixture orders whose inputs
 * are negative, missing or out of range. Each then checks the totals and the warnings a Warnings
 * logger records.
 */
package com.calvotro.core.internal.calc;

import static org.junit.Assert.assertEquals;

import com.calvotro.core.internal.calc.Fixture.Line;
import com.calvotro.core.internal.calc.Fixture.Order;
import com.calvotro.core.internal.calc.Fixture.Warnings;

import java.util.HashSet;
import org.junit.Test;

/** The order's inputs as Calc reads them through its Validator. */
public class ValidatorTest {

  @Test
  public void negativePriceCountsOnlyWhereTheLineAllowsIt() {
    Line line = new Line("-5.00");
    Warnings log = new Warnings();

    assertEquals("0.00", new Calc(new Order(line), log).getLineSubtotal().toString());
    assertEquals(1, log.warnings.size());
    line.allowNegativePrice = true;
    assertEquals("-5.00", new Calc(new Order(line), log).getLineSubtotal().toString());
    assertEquals(1, log.warnings.size());
  }

  @Test
  public void missingInputsCountAsNeutral() {
    Line line = new Line("7.00");
    line.percentDiscounts = null;
    Line unpriced = new Line("7.00");
    unpriced.price = null;
    Order order = new Order(line, unpriced);
    order.percentDiscounts = null;
    Calc calc = new Calc(order);

    // 7.00 priced once and whole, with no discounts, tax or service charge.
    assertEquals("7.00", calc.getTotal().toString());
  }

  @Test
  public void outOfRangeInputsAreWarnedAndIgnored() {
    Line line = new Line("10.00");
    line.splitPercent = new Decimal("120");
    line.amountDiscount = new Price("-1.00");
    line.percentDiscounts.add(new Decimal("150"));
    line.percentDiscounts.add(new Decimal("-10"));
    line.percentDiscounts.add(new Decimal("10"));
    Order order = new Order(line);
    order.comboDiscount = new Price("-1.00");
    order.amountDiscount = new Price("-1.00");
    order.percentDiscounts.add(new Decimal("101"));
    order.percentServiceCharge = new Decimal("-5");
    Warnings log = new Warnings();

    assertEquals("9.00", new Calc(order, log).getTotal().toString());
    // Each input is read, and warned about, wherever Calc needs it.
    assertEquals(8, new HashSet<>(log.warnings).size());
    // Split percent is read first, and 100 prints without decimals because Decimal.HUNDRED has
    // scale 0.
    assertEquals("Ignored split percent 120: it must be at least 0 and at most 100.",
        log.warnings.get(0));
  }
}
