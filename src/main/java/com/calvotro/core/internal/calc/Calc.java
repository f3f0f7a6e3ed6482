/*
 * Computes an order's money figures from the Order, LineItem and TaxRate views the caller
 * supplies: line prices, subtotals, the order discount multiplier, tax summaries, service charge,
 * totals, and a payment's share of them. Each figure builds on the one before it. getExtendedPrice
 * feeds getPrice, which feeds the line subtotals; the order-wide discount multiplier scales those
 * subtotals; and the discounted subtotals feed tax, service charge and totals. getPaymentDetails
 * then scales the summaries by payment over total. The only state is the order, a Validator built
 * over the same order and logger, and the logger. Private overloads take flags for counting
 * refunded lines and for keeping fractional cents.
 */
package com.calvotro.core.internal.calc;

import com.calvotro.core.internal.Lists;
import com.calvotro.core.internal.Maps;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Calc {
  /**
   * Receives warnings, such as the payment clamping in getPaymentDetails; the constructors use
   * NoLog when none is given.
   */
  public interface Logger {
    void warn(String warning);
  }

  /**
   * Discards every warning; being a non-static inner class, each instance holds a reference to its
   * Calc.
   */
  private class NoLog implements Logger {

    @Override
    public void warn(String warning) {
      // Do nothing
    }
  }

  /**
   * In this class only isVat, isTaxRemoved and getLineItems are called directly on the order;
   * discount and service-charge values are read through the Validator.
   */
  public interface Order {
    boolean isVat();

    boolean isTaxRemoved();

    Collection<? extends LineItem> getLineItems();

    Price getComboDiscount();

    Price getAmountDiscount();

    Collection<Decimal> getPercentDiscounts();

    Price getTip();

    Decimal getPercentServiceCharge();
  }

  /**
   * getTaxRates, isRefunded, isExchanged and getSplitPercent are called directly here; price,
   * quantity, modification and line discounts are read through the Validator.
   */
  public interface LineItem {
    Price getPrice();

    boolean allowNegativePrice();

    Decimal getUnitQuantity();

    boolean isRefunded();

    boolean isExchanged();

    Collection<TaxRate> getTaxRates();

    Price getModification();

    Price getAmountDiscount();

    Collection<Decimal> getPercentDiscounts();

    Decimal getSplitPercent();
  }

  /**
   * Used as a HashMap key when grouping and summarising, so its equals and hashCode decide which
   * line items share one summary.
   */
  public interface TaxRate {
    String getId();

    Decimal getRate();

    Long getRateAsLong();

    Price getFlatTaxAmount();

    String getName();

    String getTaxType();
  }

  /**
   * Store tax information for a tax rate. Normally there should be a list of TaxSummary objects
   * for an order/purchase.
   */
  public static class TaxSummary {
    /**
     * gross equals net plus tax: for VAT the subtotal is the gross and the net is derived,
     * otherwise the subtotal is the net and the gross is derived.
     */
    public final Price gross;
    public final Price net;
    public final Price tax;
    public final TaxRate taxRate;

    public TaxSummary(final Price gross, final Price net, final Price tax, final TaxRate taxRate) {
      this.gross = gross;
      this.net = net;
      this.tax = tax;
      this.taxRate = taxRate;
    }
  }

  /**
   * Used to split an amount into parts that can be used in place of {@link TaxSummary}
   */
  public static class PaymentDetails {
    /**
     * Unmodifiable view of the summaries scaled by the payment ratio.
     */
    public final List<TaxSummary> taxSummaries;
    public final Price serviceCharge;

    private PaymentDetails(final List<TaxSummary> taxSummaries, final Price serviceCharge) {
      this.taxSummaries = Collections.unmodifiableList(taxSummaries);
      this.serviceCharge = serviceCharge;
    }
  }

  /**
   * Divisor that turns percent values into ratios, e.g. 15 becomes 0.15.
   */
  public static final Decimal HUNDRED = new Decimal(100L);

  /*
   * Price is only designed to be two points, e.g., floating 0.01, however for
   * operations such as percentages and average we need a higher number of decimal places.
   * Round the values up to 7 decimal places.
   */
  public static Decimal divideFixedScale(Decimal n, Decimal d) {
    return n.divide(d, Decimal.FIXED_SCALE, RoundingMode.HALF_UP);
  }

  private final Order order;
  private final Validator validator;
  private final Logger log;

  public Calc(Order order) {
    this(order, null);
  }

  public Calc(Order order, Logger log) {
    // A null order is rejected at construction, and a null logger is replaced, so later code never
    // checks either for null.
    if (order == null) throw new NullPointerException("order cannot be null");
    if (log == null) log = new NoLog();
    this.order = order;
    this.log = log;
    this.validator = new Validator(order, log);
  }

  /**
   * Unit price times quantity times split share, rounded to cents; e.g. 4.00 × 3 at a 50% split
   * gives 4.00 × 3 × 0.5 = 6.00.
   */
  public Price getExtendedPrice(LineItem li) {
    Price price = validator.getPrice(li);
    Decimal unitQty = validator.getUnitQuantity(li);
    Decimal splitRatio = divideFixedScale(validator.getSplitPercent(li), HUNDRED);

    return price.multiply(unitQty).multiply(splitRatio).round();
  }

  public Price getPriceWithModifications(LineItem li) {
    return getPrice(li, true, false);
  }

  public Price getPriceWithModificationsAndDiscounts(LineItem li) {
    return getPrice(li, true, true);
  }

  /**
   * Applies modifications and line discounts on top of the extended price, each scaled by the
   * split ratio so a split line carries only its share.
   */
  private Price getPrice(LineItem li, boolean addModifications, boolean subtractDiscounts) {
    Price orig = getExtendedPrice(li);

    // Negative lines, such as returns, skip both modifications and discounts.
    if (orig.isLessThan(Price.ZERO)) {
      return orig;
    }

    Decimal splitRatio = divideFixedScale(validator.getSplitPercent(li), HUNDRED);
    if (addModifications) {
      Price mod = validator.getModification(li).multiply(splitRatio).round();
      orig = orig.add(mod);
    }
    Price discountTotal = Price.ZERO;
    if (subtractDiscounts) {
      discountTotal = validator.getLineAmountDiscount(li).multiply(splitRatio).round();
      // Each percent is taken from the price after modifications, not after earlier discounts, so
      // percents do not compound: 10% and 20% on 10.00 give 1.00 + 2.00 = 3.00, leaving 7.00.
      for (Decimal percentDiscount : validator.getLinePercentDiscounts(li)) {
        Price discount = orig.multiply(divideFixedScale(percentDiscount, HUNDRED)).round();
        discountTotal = discountTotal.add(discount);
      }

      // A line never goes below zero through discounts: 5.00 with a 3.00 amount discount and a 50%
      // discount (2.50) totals 5.50 off and yields 0.
      if (discountTotal.isGreaterThan(orig)) {
        return Price.ZERO;
      }
    }
    return orig.subtract(discountTotal);
  }

  public Price getLineSubtotalBeforeRefunds() {
    return getLineSubtotal(true);
  }

  public Price getLineSubtotal() {
    return getLineSubtotal(false);
  }

  /**
   * The combo discount is subtracted only in these whole-order overloads; the overloads taking a
   * collection leave it out.
   */
  private Price getLineSubtotal(boolean includeRefundedLineItems) {
    Price total = getLineSubtotal(order.getLineItems(), includeRefundedLineItems);
    total = total.subtract(validator.getComboDiscount());
    return total;
  }

  public Price getLineSubtotalBeforeRefunds(Collection<? extends LineItem> lineItems) {
    return getLineSubtotal(lineItems, true);
  }

  public Price getLineSubtotal(Collection<? extends LineItem> lineItems) {
    return getLineSubtotal(lineItems, false);
  }

  /**
   * A null list gives zero; exchanged lines are always skipped, and refunded lines are skipped
   * unless the flag is set.
   */
  private Price getLineSubtotal(Collection<? extends LineItem> lineItems,
      boolean includeRefundedLineItems) {
    if (lineItems == null) {
      return Price.ZERO;
    }

    Price total = Price.ZERO;
    for (LineItem li : lineItems) {
      if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
        total = total.add(getPriceWithModificationsAndDiscounts(li));
      }
    }
    return total;
  }

  public Price getLineSubtotalWithoutDiscounts(Collection<? extends LineItem> lineItems) {
    return getLineSubtotalWithoutDiscounts(lineItems, false);
  }

  private Price getLineSubtotalWithoutDiscounts(Collection<? extends LineItem> lineItems,
      boolean includeRefundedLineItems) {
    if (lineItems == null) {
      return Price.ZERO;
    }

    Price total = Price.ZERO;
    for (LineItem li : lineItems) {
      if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
        total = total.add(getPriceWithModifications(li));
      }
    }
    return total;
  }

  /**
   * Returns the fraction of the line subtotal left after order-level discounts (amount, combo and
   * percent); callers use it to scale any subset of lines. Example: subtotal 50.00, amount 5.00,
   * 10% (5.00) gives (50 − 10) / 50 = 0.8. The subtotal always covers the whole order, whatever
   * subset is later scaled.
   */
  private Decimal getDiscountMultiplier(boolean includeRefundedLineItems) {
    Price preDiscountSubtotal = getLineSubtotal(order.getLineItems(), includeRefundedLineItems);

    // avoid divide by 0
    if (preDiscountSubtotal.compareTo(Decimal.ZERO) <= 0) {
      return Decimal.ONE;
    }

    Price curDiscountTotal = validator.getOrderAmountDiscount().add(validator.getComboDiscount());

    // adjust proportionally when there are refunds
    Price preRefundSubtotal = getLineSubtotalBeforeRefunds(order.getLineItems());
    Price refundTotal = preRefundSubtotal.subtract(preDiscountSubtotal);
    if (refundTotal.isGreaterThan(Price.ZERO)) {
      Price refundFrac = refundTotal.divide(preRefundSubtotal);
      Price discAdjust = refundFrac.multiply(curDiscountTotal);
      curDiscountTotal = curDiscountTotal.subtract(discAdjust);
    }

    // Percent discounts are added after the refund adjustment and are taken from the post-refund
    // subtotal, so they are not reduced a second time.
    for (Decimal percentDiscount : validator.getOrderPercentDiscounts()) {
      Price discount = preDiscountSubtotal.multiply(divideFixedScale(percentDiscount, HUNDRED)).round();
      curDiscountTotal = curDiscountTotal.add(discount);
    }
    // Discounts larger than the subtotal give a multiplier of 0.
    if (curDiscountTotal.isGreaterThan(preDiscountSubtotal)) {
      return Decimal.ZERO;
    }

    Price discountedTotal = preDiscountSubtotal.subtract(curDiscountTotal);
    return divideFixedScale(discountedTotal, preDiscountSubtotal);
  }

  public Decimal getDiscountMultiplier() {
    return getDiscountMultiplier(false);
  }

  public Price getDiscountedSubtotal() {
    return getDiscountedSubtotal(order.getLineItems());
  }

  public Price getDiscountedSubtotal(Collection<? extends LineItem> lineItems) {
    return getDiscountedSubtotal(lineItems, false, false);
  }

  public Price getDiscountedSubtotalBeforeRefundsFractionalCents(
      Collection<? extends LineItem> lineItems) {
    return getDiscountedSubtotal(lineItems, true, true);
  }

  /**
   * For example, lines totalling 20.00 with a multiplier of 0.8 give 16.00. The multiplier
   * includes the combo discount even though this subtotal does not subtract it.
   */
  private Price getDiscountedSubtotal(Collection<? extends LineItem> lineItems,
      boolean includeRefundedLineItems, boolean keepFractionalPart) {
    Price subtotal = getLineSubtotal(lineItems, includeRefundedLineItems);

    subtotal = subtotal.multiply(getDiscountMultiplier(includeRefundedLineItems));

    // Discounting needs to be done on fractional cents
    return keepFractionalPart ? subtotal : subtotal.round();
  }

  public List<TaxSummary> getTaxSummaries() {
    return getTaxSummaries(order.getLineItems());
  }

  public List<TaxSummary> getTaxSummaries(Collection<? extends LineItem> lineItems) {
    return getTaxSummaries(lineItems, false, false);
  }

  /**
   * Returns an empty list for null or empty input or when tax is removed. A VAT order in which any
   * counted line has more than one rate is taxed line by line. Otherwise lines are grouped by
   * rate, and each group's discounted subtotal is taxed once.
   */
  private List<TaxSummary> getTaxSummaries(Collection<? extends LineItem> lineItems,
      boolean includeRefundedLineItems, boolean keepFractionalPart) {
    List<TaxSummary> taxSummaries = Lists.newArrayList();
    if (lineItems == null || lineItems.isEmpty() || order.isTaxRemoved()) {
      return taxSummaries;
    }

    // The grouping is built before the branch but is used only by the grouped path below.
    Map<TaxRate, List<LineItem>> taxRateMap = groupByTaxRate(lineItems);
    if (isVatWithMultipleRatesPerItem(lineItems, includeRefundedLineItems)) {
      return getTaxSummariesMultipleVatRatesPerItem(lineItems, includeRefundedLineItems, keepFractionalPart);
    }

    for (Map.Entry<TaxRate, List<LineItem>> entry : taxRateMap.entrySet()) {
      TaxRate taxRate = entry.getKey();

      List<LineItem> lineItemsForTaxRate = entry.getValue();
      // Sums split ratios, so a line at a 50% split counts as 0.5 for flat tax; a flat 1.00 over
      // three lines, one split 50%, gives 2.50.
      Decimal numOfLineItems = Decimal.ZERO;
      for (LineItem li : lineItemsForTaxRate) {
        if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
          numOfLineItems = numOfLineItems.add(getSplitRatio(li));
        }
      }
      // A line with several rates sits in several groups, so its subtotal is taxed once per rate.
      Price subtotal = getDiscountedSubtotal(lineItemsForTaxRate, includeRefundedLineItems, keepFractionalPart);

      taxSummaries.add(
          getTaxSummaryInternal(taxRate, subtotal, order.isVat(), numOfLineItems, keepFractionalPart));
    }
    return taxSummaries;
  }

  /**
   * Backs VAT out of an inclusive price: flat amounts are subtracted first, then the remainder is
   * divided by 1 plus the summed percents. E.g. 11.00 at 5% + 5% gives 10.00; adding a flat 0.50
   * gives 10.50 / 1.10 = 9.545…, rounded to 9.55.
   */
  private static Price getPriceWithoutVat(LineItem lineItem, Price priceWithVat) {
    Price priceWithoutVat = priceWithVat;
    Decimal totalPercentage = Decimal.ZERO;
    for (TaxRate taxRate : lineItem.getTaxRates()) {
      if (isPercent(taxRate)) {
        // Total all the percentages.
        totalPercentage = totalPercentage.add(taxRate.getRate());
      } else {
        // Flat rate is subtracted right away.
        priceWithoutVat = priceWithoutVat.subtract(calcFlatTax(priceWithVat, taxRate, lineItem));
      }
    }
    if (!totalPercentage.equals(Decimal.ZERO)) {
      // Divide the price by the total tax rate.
      priceWithoutVat =
          priceWithoutVat
              .divide(HUNDRED.add(totalPercentage).divide(HUNDRED)) // Equivalent to multiply by
              // 1/(1+totalRate)
              .round();
    }
    return priceWithoutVat;
  }

  /**
   * Accumulates one summary per rate across lines, adding each line's full net and gross to every
   * one of its rates. For a percent rate, tax is recomputed on the accumulated net each time and
   * the last value replaces the earlier ones, so it is rounded once on the total. Flat amounts are
   * summed line by line.
   */
  private List<TaxSummary> getTaxSummariesMultipleVatRatesPerItem(
      Iterable<? extends LineItem> lineItems, boolean includeRefundedLineItems,
      boolean keepFractionalPart) {
    // The result follows HashMap iteration order, not the order of the lines.
    Map<TaxRate, TaxSummary> taxSummaryByTaxRate = new HashMap<>(2);

    for (LineItem lineItem : lineItems) {
      if (!isNotRefundedOrExchanged(lineItem, includeRefundedLineItems)) {
        continue;
      }
      // A singleton subtotal, so each line still gets the whole-order discount multiplier.
      Price priceWithVat =
          getDiscountedSubtotal(Collections.singleton(lineItem), includeRefundedLineItems,
              keepFractionalPart);
      Price priceWithoutVat = getPriceWithoutVat(lineItem, priceWithVat);
      for (TaxRate taxRate : lineItem.getTaxRates()) {
        TaxSummary currentSummary = taxSummaryByTaxRate.get(taxRate);
        if (currentSummary == null) {
          currentSummary = new TaxSummary(Price.ZERO, Price.ZERO, Price.ZERO, taxRate);
        }
        Price summaryNet = currentSummary.net.add(priceWithoutVat);
        Price summaryTax;
        // If percent, calculate tax using the calculated price without VAT.
        if (isPercent(taxRate)) {
          summaryTax = calcPercentTax(summaryNet, taxRate, keepFractionalPart);
        } else {
          // Flat rate is based on the tax total so far and the full price including VAT.
          summaryTax = currentSummary.tax.add(calcFlatTax(priceWithVat, taxRate, lineItem));
        }
        TaxSummary updatedSummary =
            new TaxSummary(currentSummary.gross.add(priceWithVat), summaryNet, summaryTax, taxRate);
        taxSummaryByTaxRate.put(taxRate, updatedSummary);
      }
    }

    return new ArrayList<>(taxSummaryByTaxRate.values());
  }

  private static boolean isNotRefundedOrExchanged(LineItem lineItem, boolean includeRefundedLineItems) {
    return !lineItem.isExchanged() && (includeRefundedLineItems || !lineItem.isRefunded());
  }

  /**
   * For example, rate 0 with flat 0.50 counts as flat, while rate 5 with flat 0.50 counts as
   * percent and the flat amount is ignored.
   */
  private static boolean isPercent(TaxRate taxRate) {
    // A tax rate is a percent if and only if:
    // Rate is nonzero OR
    // Flat rate is null OR
    // Flat rate is zero.
    return !Decimal.ZERO.equals(taxRate.getRate()) || taxRate.getFlatTaxAmount() == null
        || Price.ZERO.equals(taxRate.getFlatTaxAmount());
  }

  /**
   * One counted line with two or more rates is enough to switch the whole calculation to
   * line-by-line mode; non-VAT orders never switch.
   */
  private boolean isVatWithMultipleRatesPerItem(Iterable<? extends LineItem> lineItems,
      boolean includeRefundedLineItems) {
    if (order.isVat()) {
      for (LineItem lineItem : lineItems) {
        if (isNotRefundedOrExchanged(lineItem, includeRefundedLineItems)) {
          if (lineItem.getTaxRates().size() > 1) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Price times rate over 100; e.g. 20.00 at 8.25 gives 1.65. Rounding to cents is skipped only
   * when fractional cents are kept.
   */
  private static Price calcPercentTax(Price priceWithoutTax, TaxRate taxRate, boolean keepFractionalPart) {
    Price result = priceWithoutTax.multiply(taxRate.getRate()).divide(HUNDRED);
    return keepFractionalPart ? result : result.round();
  }

  private static Price calcFlatTax(Price price, TaxRate taxRate,
      LineItem lineItem) {
    return calcFlatTax(price, taxRate, getSplitRatio(lineItem));
  }

  /**
   * A null split percent means the whole line (1); 50 gives 0.5.
   */
  private static Decimal getSplitRatio(LineItem lineItem) {
    return lineItem.getSplitPercent() == null ? Decimal.ONE
        : divideFixedScale(lineItem.getSplitPercent(), Decimal.HUNDRED);
  }

  /**
   * The flat amount times the count, with the sign of the price: 0.50 for 2 lines on a negative
   * price gives −1.00.
   */
  private static Price calcFlatTax(Price price, TaxRate taxRate,
      Decimal numOfLineItems) {
    Decimal flatValue = taxRate.getFlatTaxAmount().multiply(numOfLineItems)
        .multiply((price.getCents() < 0L) ? -1L : 1L); // Flat tax is negative for negative prices
    return new Price(flatValue, 2).round();
  }

  @Deprecated
  public static TaxSummary getTaxSummary(TaxRate taxRate, Price discountedSubtotal, boolean isVat) {
    // Treats the subtotal as one whole line and always rounds.
    return getTaxSummaryInternal(taxRate, discountedSubtotal, isVat, Decimal.ONE, false);
  }

  /**
   * Internal use only! Do not call this method directly, use one of the public
   * calculation methods.
   */
  private static TaxSummary getTaxSummaryInternal(TaxRate taxRate, Price discountedSubtotal, boolean isVat, Decimal numOfLineItems, boolean keepFractionalPart) {
    // Percent VAT extracts tax from the inclusive subtotal as subtotal × rate / (100 + rate):
    // 110.00 at 10% gives 10.00 tax and 100.00 net. Every other case computes tax on top of the
    // subtotal. VAT then removes that tax from the gross, while non-VAT adds it to form the gross.
    Price tax;
    Price net = discountedSubtotal;
    Price gross = discountedSubtotal;

    boolean isPercent = isPercent(taxRate);

    if (isVat && isPercent) {
      // Rounded to cents here, even when keepFractionalPart is set.
      tax = discountedSubtotal.multiply(taxRate.getRate()).divide(HUNDRED.add(taxRate.getRate())).round();
      net = discountedSubtotal.subtractFractionalCents(tax);
    } else {
      if (isPercent) {
        tax = calcPercentTax(net, taxRate, keepFractionalPart);
      } else {
        tax = calcFlatTax(discountedSubtotal, taxRate, numOfLineItems);
      }

      if (!keepFractionalPart) {
        tax = tax.round();
      }

      if (isVat) {
        net = discountedSubtotal.subtractFractionalCents(tax);
      } else {
        gross = net.addFractionalCents(tax);
      }
    }

    return new TaxSummary(gross, net, tax, taxRate);
  }

  /**
   * A line with several rates is listed under each of them; a line with no rates is listed under
   * none and so adds to no grouped summary.
   */
  static Map<TaxRate, List<LineItem>> groupByTaxRate(Collection<? extends LineItem> lineItems) {
    Map<TaxRate, List<LineItem>> taxRateMap = Maps.newHashMap();

    if (lineItems == null) {
      return taxRateMap;
    }

    for (LineItem li : lineItems) {
      List<TaxRate> taxRates = new ArrayList<>(li.getTaxRates());

      for (TaxRate taxRate : taxRates) {
        List<LineItem> lineItemsForTaxRate = taxRateMap.get(taxRate);

        if (lineItemsForTaxRate == null) {
          lineItemsForTaxRate = Lists.newArrayList();
          taxRateMap.put(taxRate, lineItemsForTaxRate);
        }
        lineItemsForTaxRate.add(li);
      }
    }
    return taxRateMap;
  }

  public Price getServiceCharge() {
    return getServiceCharge(order.getLineItems());
  }

  /**
   * A percent of the rounded discounted subtotal, tax excluded: 40.00 at 15 gives 6.00.
   */
  private Price getServiceCharge(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems) {
    Decimal percentServiceCharge = validator.getPercentServiceCharge();

    Price taxExemptTotal = getDiscountedSubtotal(lineItems, includeRefundedLineItems, false /* keepFractionalPart */);

    return taxExemptTotal.multiply(percentServiceCharge).divide(HUNDRED)
        .round();
  }

  public Price getServiceCharge(Collection<? extends LineItem> lineItems) {
    return getServiceCharge(lineItems, false);
  }

  public Price getServiceChargeBeforeRefunds() {
    return getServiceCharge(order.getLineItems(), true);
  }

  public Price getTaxBeforeRefunds(Collection<? extends LineItem> lineItems) {
    return getTax(lineItems, true, false);
  }

  public Price getTaxBeforeRefundsFractionalCents(Collection<? extends LineItem> lineItems) {
    return getTax(lineItems, true, true);
  }

  public Price getTax() {
    return getTax(order.getLineItems());
  }

  public Price getTax(Collection<? extends LineItem> lineItems) {
    return getTax(lineItems, false, false);
  }

  private Price getTax(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems, boolean keepFractionalPart) {
    Price tax = Price.ZERO;
    for (TaxSummary ts : getTaxSummaries(lineItems, includeRefundedLineItems, keepFractionalPart)) {
      // With fractional cents kept, each summary's tax is added exactly; otherwise add rounds each
      // tax to cents.
      if (keepFractionalPart) {
        tax = tax.addFractionalCents(ts.tax);
      } else {
        tax = tax.add(ts.tax);
      }
    }

    return tax;
  }

  public Price getTotalBeforeRefunds() {
    return getTotal(order.getLineItems(), true);
  }

  public Price getTotalBeforeRefunds(Collection<? extends LineItem> lineItems) {
    return getTotal(lineItems, true);
  }

  public Price getTotal() {
    return getTotal(order.getLineItems());
  }

  public Price getTotal(Collection<? extends LineItem> lineItems) {
    return getTotal(lineItems, false);
  }

  /**
   * Discounted subtotal plus tax plus service charge; for VAT orders tax is not added again, since
   * it is already inside the subtotal.
   */
  private Price getTotal(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems) {
    Price subtotal = getDiscountedSubtotal(lineItems, includeRefundedLineItems, false /* keepFractionalPart */);

    Price tax = Price.ZERO;
    if (!order.isVat()) {
      tax = getTax(lineItems, includeRefundedLineItems, false /* keepFractionalPart */);
    }

    Decimal percentServiceCharge = validator.getPercentServiceCharge();
    // Left unrounded here; Price.add rounds it to cents when it is summed.
    Price serviceCharge = subtotal.multiply(percentServiceCharge).divide(HUNDRED);

    return subtotal.add(tax).add(serviceCharge);
  }

  public PaymentDetails getPaymentDetails(Price payment) {
    return getPaymentDetails(payment, order.getLineItems());
  }

  /**
   * Scales the full tax summaries and the service charge by payment over total, after clamping the
   * payment to the range 0 to total with a warning. E.g. total 50.00 and payment 20.00 give a
   * ratio of 0.4. A summary with gross 30.00 and tax 3.00 becomes gross 12.00, tax 1.20 and net
   * 10.80.
   */
  public PaymentDetails getPaymentDetails(Price payment, Collection<? extends LineItem> lineItems) {
    if (payment.isLessThan(Price.ZERO)) {
      log.warn("Attempted to get payment details for negative amount: " + payment + ".  Using 0 instead.");
      payment = Price.ZERO;
    }

    List<TaxSummary> taxSummaries = getTaxSummaries(lineItems);
    Price serviceCharge = getServiceCharge(lineItems);
    Price orderTotal = getTotal(lineItems);

    // use min of payment total and order total
    if (payment.isGreaterThan(orderTotal)) {
      log.warn("Attempted to overpay.  Calculating payment details based on a payment of " + orderTotal + " instead of " + payment);
      payment = orderTotal;
    }

    Decimal ratio;
    // With a negative total, the already non-negative payment is clamped down to that total, so
    // the ratio works out to 1.
    if (orderTotal.equals(Price.ZERO)) {
      // Avoid potential div by zero by setting the ratio to indicate full payment
      ratio = Decimal.ONE;
    } else {
      ratio = divideFixedScale(payment, orderTotal);
    }

    List<TaxSummary> paymentTaxSummaries = new ArrayList<>();
    for (TaxSummary ts : taxSummaries) {
      Price gross = ts.gross.multiply(ratio).round();
      Price tax = ts.tax.multiply(ratio).round();
      // Net is derived from the rounded gross and tax, so the three agree to the cent.
      Price net = gross.subtract(tax);

      paymentTaxSummaries.add(new TaxSummary(gross, net, tax, ts.taxRate));
    }
    return new PaymentDetails(paymentTaxSummaries, serviceCharge.multiply(ratio).round());
  }
}
