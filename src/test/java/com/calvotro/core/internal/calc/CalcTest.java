/*
 * Builds Fixture orders and checks the amounts Calc derives from them against hand-worked strings.
 * The amounts cover line prices, subtotals with and without refunds, exchanges and discounts,
 * order discounts spread over lines, and tax summaries for percent, flat and VAT rates. They also
 * cover service charge, totals and part payments. Several tests change the order after the Calc is
 * built and expect the next call to see the change, so Calc must read the order on each call
 * rather than keep earlier results. Refunded lines are expected to count only in the methods named
 * BeforeRefunds, and exchanged lines in none.
 */
package com.calvotro.core.internal.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvotro.core.internal.calc.Fixture.Line;
import com.calvotro.core.internal.calc.Fixture.Order;
import com.calvotro.core.internal.calc.Fixture.Rate;
import com.calvotro.core.internal.calc.Fixture.Warnings;

import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class CalcTest {

  /** Gross, net and tax of the summary for the rate. */
  private static String summary(List<Calc.TaxSummary> summaries, Calc.TaxRate rate) {
    for (Calc.TaxSummary ts : summaries) {
      if (ts.taxRate == rate) {
        return ts.gross + " " + ts.net + " " + ts.tax;
      }
    }
    return null;
  }

  /**
   * Extended price is 10.00 × 3 × 50% = 15.00; adding the 2.00 modification before the split share
   * gives (30.00 + 2.00) × 50% = 16.00.
   */
  @Test
  public void linePriceAddsModificationsAndTakesDiscountsOfTheSplitShare() {
    Line line = new Line("10.00");
    line.unitQuantity = new Decimal("3");
    line.splitPercent = new Decimal("50");
    line.modification = new Price("2.00");
    line.amountDiscount = new Price("2.00");
    line.percentDiscounts.add(new Decimal("10"));
    line.percentDiscounts.add(new Decimal("20"));
    Calc calc = new Calc(new Order(line));

    assertEquals("15.00", calc.getExtendedPrice(line).toString());
    assertEquals("16.00", calc.getPriceWithModifications(line).toString());
    // 1.00 of the amount discount, then 10% and 20% both of 16.00.
    assertEquals("10.20", calc.getPriceWithModificationsAndDiscounts(line).toString());
  }

  /**
   * 5.00 less a 6.00 discount stops at 0.00; the negative line needs allowNegativePrice to keep
   * its sign, and its 1.00 modification and 1.00 discount offset each other, leaving -5.00.
   */
  @Test
  public void linePriceNeverDropsBelowZeroAndNegativeLinesStayAsTheyAre() {
    Line overDiscounted = new Line("5.00");
    overDiscounted.amountDiscount = new Price("6.00");
    Line negative = new Line("-5.00");
    negative.allowNegativePrice = true;
    negative.modification = new Price("1.00");
    negative.amountDiscount = new Price("1.00");
    Calc calc = new Calc(new Order(overDiscounted, negative));

    assertEquals("0.00", calc.getPriceWithModificationsAndDiscounts(overDiscounted).toString());
    assertEquals("-5.00", calc.getPriceWithModificationsAndDiscounts(negative).toString());
  }

  /**
   * The kept line is 9.00 after its 10%. Without a list, the 1.00 combo discount comes off: 9.00 -
   * 1.00 = 8.00, and 9.00 + 4.00 - 1.00 = 12.00 before refunds. With a list it does not: 9.00, and
   * 9.00 + 4.00 = 13.00. The 2.00 exchanged line counts nowhere, and the 10.00 without discounts
   * leaves out the refunded 4.00 too.
   */
  @Test
  public void lineSubtotalsCountRefundsOnlyBeforeRefundsAndExchangesNever() {
    Line kept = new Line("10.00");
    kept.percentDiscounts.add(new Decimal("10"));
    Line refunded = new Line("4.00");
    refunded.refunded = true;
    Line exchanged = new Line("2.00");
    exchanged.exchanged = true;
    Order order = new Order(kept, refunded, exchanged);
    order.comboDiscount = new Price("1.00");
    Calc calc = new Calc(order);

    assertEquals("8.00", calc.getLineSubtotal().toString());
    assertEquals("12.00", calc.getLineSubtotalBeforeRefunds().toString());
    assertEquals("9.00", calc.getLineSubtotal(order.lineItems).toString());
    assertEquals("13.00", calc.getLineSubtotalBeforeRefunds(order.lineItems).toString());
    assertEquals("10.00", calc.getLineSubtotalWithoutDiscounts(order.lineItems).toString());
  }

  /**
   * Lines add to 50.00; the 2.00 combo and 8.00 amount discounts leave 40.00, a multiplier of 40 /
   * 50 = 0.8, so the 10.00 line keeps 8.00. A 10 percent order discount subtracts 0.1 from the
   * multiplier, giving 0.7, and a 60.00 discount, more than the lines, stops it at zero rather
   * than below.
   */
  @Test
  public void orderDiscountsSpreadOverTheLines() {
    Line small = new Line("10.00");
    Line large = new Line("20.00");
    Line other = new Line("20.00");
    Order order = new Order(small, large, other);
    order.amountDiscount = new Price("8.00");
    order.comboDiscount = new Price("2.00");
    Calc calc = new Calc(order);

    assertEquals(new Decimal("0.8"), calc.getDiscountMultiplier());
    assertEquals("40.00", calc.getDiscountedSubtotal().toString());
    assertEquals("8.00", calc.getDiscountedSubtotal(Collections.singletonList(small)).toString());

    order.percentDiscounts.add(new Decimal("10"));
    assertEquals(new Decimal("0.7"), calc.getDiscountMultiplier());
    order.amountDiscount = new Price("60.00");
    assertEquals(Decimal.ZERO, calc.getDiscountMultiplier());
  }

  /**
   * The refunded 25.00 is a quarter of 100.00, so a quarter of the discount leaves with it; with
   * 10.01 the kept share is 10.01 × 0.75 = 7.5075, and 75.00 - 7.5075 = 67.4925, kept unrounded at
   * seven places.
   */
  @Test
  public void refundsShrinkAmountDiscountsByTheRefundedShare() {
    Line kept = new Line("75.00");
    Line refunded = new Line("25.00");
    refunded.refunded = true;
    Order order = new Order(kept, refunded);
    order.amountDiscount = new Price("10.00");
    Calc calc = new Calc(order);

    // 7.50 of the 10.00 discount is left for 75.00.
    assertEquals("67.50", calc.getDiscountedSubtotal().toString());
    order.amountDiscount = new Price("10.01");
    assertEquals("67.4925000",
        calc.getDiscountedSubtotalBeforeRefundsFractionalCents(Collections.singletonList(kept)).toString());
  }

  /**
   * 8.25% of 10.00 is 0.825, rounded to 0.83. The flat 0.50 is charged once on the whole line and
   * half on the 50% split line, 0.75 on a net of 10.00 + 2.00. The static getTaxSummary gives the
   * same result for 10.00 alone.
   */
  @Test
  public void salesTaxSummariesForPercentAndFlatRates() {
    Rate percent = new Rate("8.25", null);
    Rate flat = new Rate("0", "0.50");
    Line whole = new Line("10.00", percent, flat);
    Line half = new Line("4.00", flat);
    half.splitPercent = new Decimal("50");
    List<Calc.TaxSummary> summaries = new Calc(new Order(whole, half)).getTaxSummaries();

    assertEquals(2, summaries.size());
    assertEquals("10.83 10.00 0.83", summary(summaries, percent));
    // 0.50 for one and a half items.
    assertEquals("12.75 12.00 0.75", summary(summaries, flat));
    assertEquals("10.83 10.00 0.83",
        summary(Collections.singletonList(Calc.getTaxSummary(percent, new Price("10.00"), false)), percent));
  }

  /**
   * On a negative line the flat 0.50 is subtracted, so gross is -4.00 - 0.50.
   */
  @Test
  public void flatTaxFollowsTheSignOfTheLine() {
    Rate flat = new Rate("0", "0.50");
    Line negative = new Line("-4.00", flat);
    negative.allowNegativePrice = true;

    assertEquals("-4.50 -4.00 -0.50", summary(new Calc(new Order(negative)).getTaxSummaries(), flat));
  }

  /**
   * VAT takes the tax out of a price that already includes it: 110.00 / 1.10 = 100.00 net. For
   * 0.70 the net is 0.70 - 0.08 = 0.62, not 0.625 rounded to 0.63, so net follows from the rounded
   * tax.
   */
  @Test
  public void vatSummariesTakeTheTaxOutOfThePrice() {
    Rate ten = new Rate("10", null);
    Rate twelve = new Rate("12", null);
    Order order = new Order(new Line("110.00", ten), new Line("0.70", twelve));
    order.vat = true;
    List<Calc.TaxSummary> summaries = new Calc(order).getTaxSummaries();

    assertEquals("110.00 100.00 10.00", summary(summaries, ten));
    // 0.075 rounds half up.
    assertEquals("0.70 0.62 0.08", summary(summaries, twelve));
  }

  /**
   * Net is found once for both rates, 10.00 + 10% of it + the 0.50 flat = 11.50, and each summary
   * repeats that gross and net with only its own tax.
   */
  @Test
  public void vatWithSeveralRatesOnOneItemSplitsThePriceOnce() {
    Rate percent = new Rate("10", null);
    Rate flat = new Rate("0", "0.50");
    Order order = new Order(new Line("11.50", percent, flat));
    order.vat = true;
    List<Calc.TaxSummary> summaries = new Calc(order).getTaxSummaries();

    assertEquals("11.50 10.00 1.00", summary(summaries, percent));
    assertEquals("11.50 10.00 0.50", summary(summaries, flat));
  }

  /**
   * With tax removed, no summaries are made and the total is the bare 10.00 line price.
   */
  @Test
  public void taxRemovedOrderHasNoTax() {
    Order order = new Order(new Line("10.00", new Rate("8.25", null)));
    order.taxRemoved = true;
    Calc calc = new Calc(order);

    assertTrue(calc.getTaxSummaries().isEmpty());
    assertEquals("10.00", calc.getTotal().toString());
  }

  /**
   * The kept line gives 0.825 + 0.25 = 1.075, shown as 1.08, and the refunded line alone gives
   * 0.00. Before refunds, 10.10 × 8.25% = 0.83325 is added, for 1.90825, which rounds to 1.91 or
   * stays at seven places in the fractional-cents form.
   */
  @Test
  public void taxTotalsAddTheSummaries() {
    Rate percent = new Rate("8.25", null);
    Rate flat = new Rate("0", "0.25");
    Line kept = new Line("10.00", percent, flat);
    Line refunded = new Line("10.10", percent);
    refunded.refunded = true;
    Order order = new Order(kept, refunded);
    Calc calc = new Calc(order);

    assertEquals("1.08", calc.getTax().toString());
    assertEquals("0.00", calc.getTax(Collections.singletonList(refunded)).toString());
    assertEquals("1.91", calc.getTaxBeforeRefunds(order.lineItems).toString());
    assertEquals("1.9082500", calc.getTaxBeforeRefundsFractionalCents(order.lineItems).toString());
  }

  /**
   * The refunded 20.00 takes a third of the 8.00 discount with it, and 12.5% of 34.67 is 4.33375,
   * shown as 4.33; before refunds the whole 60.00 - 8.00 = 52.00 counts, giving 6.50.
   */
  @Test
  public void serviceChargeIsAShareOfTheDiscountedSubtotal() {
    Line kept = new Line("40.00");
    Line refunded = new Line("20.00");
    refunded.refunded = true;
    Order order = new Order(kept, refunded);
    order.amountDiscount = new Price("8.00");
    order.percentServiceCharge = new Decimal("12.5");
    Calc calc = new Calc(order);

    // 5.33 of the discount is left for 40.00; 12.5% of 34.67.
    assertEquals("4.33", calc.getServiceCharge().toString());
    assertEquals("4.33", calc.getServiceCharge(Collections.singletonList(kept)).toString());
    assertEquals("6.50", calc.getServiceChargeBeforeRefunds().toString());
  }

  /**
   * 20.00 + 2.00 tax + 1.00 service charge = 23.00; before refunds, 30.00 + 3.00 + 1.50 = 34.50.
   * With VAT the tax sits inside the price, so the total drops to 20.00 + 1.00 = 21.00.
   */
  @Test
  public void totalsAddTaxOnlyWithoutVat() {
    Rate percent = new Rate("10", null);
    Line kept = new Line("20.00", percent);
    Line refunded = new Line("10.00", percent);
    refunded.refunded = true;
    Order order = new Order(kept, refunded);
    order.percentServiceCharge = new Decimal("5");
    Calc calc = new Calc(order);

    assertEquals("23.00", calc.getTotal().toString());
    assertEquals("23.00", calc.getTotal(order.lineItems).toString());
    assertEquals("34.50", calc.getTotalBeforeRefunds().toString());
    assertEquals("34.50", calc.getTotalBeforeRefunds(order.lineItems).toString());
    order.vat = true;
    assertEquals("21.00", calc.getTotal().toString());
  }

  /**
   * The total is 100.00 + 10.00 tax + 10.00 service charge = 120.00, and 30.00 is a quarter of it,
   * so each part is a quarter: gross 27.50, net 25.00, tax 2.50, service charge 2.50.
   */
  @Test
  public void paymentDetailsSplitAPartPayment() {
    Rate percent = new Rate("10", null);
    Order order = new Order(new Line("100.00", percent));
    order.percentServiceCharge = new Decimal("10");
    Calc.PaymentDetails details = new Calc(order).getPaymentDetails(new Price("30.00"));

    assertEquals("27.50 25.00 2.50", summary(details.taxSummaries, percent));
    assertEquals("2.50", details.serviceCharge.toString());
  }

  /**
   * A negative payment is read as 0.00, and one above the 110.00 total as 110.00, each with one
   * warning; the second message names both amounts.
   */
  @Test
  public void negativePaymentsAndOverpaymentsAreWarnedAndClamped() {
    Rate percent = new Rate("10", null);
    Order order = new Order(new Line("100.00", percent));
    Warnings log = new Warnings();
    Calc calc = new Calc(order, log);

    assertEquals("0.00 0.00 0.00",
        summary(calc.getPaymentDetails(new Price("-5.00")).taxSummaries, percent));
    assertEquals("110.00 100.00 10.00",
        summary(calc.getPaymentDetails(new Price("200.00"), order.lineItems).taxSummaries, percent));
    assertEquals(2, log.warnings.size());
    assertTrue(log.warnings.get(1).contains("a payment of 110.00 instead of 200.00"));
  }
}
