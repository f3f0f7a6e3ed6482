/*
 * Implements Calc's Order, LineItem, TaxRate and Logger interfaces with plain package-private
 * fields. A test builds an order, sets only the inputs it cares about, and may change them after
 * Calc is made. Object fields left unset return null and booleans false, which the Validator reads
 * as neutral. The exceptions are the percent discount lists, which start empty and mutable so
 * tests can add to them. Warnings records each warning in order so tests can count and compare
 * them.
 */
package com.calvotro.core.internal.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** An order, its line items and tax rates as a caller implements them, with a Logger that keeps its warnings. */
final class Fixture {
  private Fixture() {
  }

  /**
   * Tax rate given by a percent string and an optional flat amount; id, name, type and rate as
   * long are always null.
   */
  static final class Rate implements Calc.TaxRate {
    private final Decimal rate;
    private final Price flatTaxAmount;

    Rate(String rate, String flatTaxAmount) {
      this.rate = new Decimal(rate);
      // A null flat amount stays null rather than becoming 0.00.
      this.flatTaxAmount = flatTaxAmount == null ? null : new Price(flatTaxAmount);
    }

    public String getId() {
      return null;
    }

    public Decimal getRate() {
      return rate;
    }

    public Long getRateAsLong() {
      return null;
    }

    public Price getFlatTaxAmount() {
      return flatTaxAmount;
    }

    public String getName() {
      return null;
    }

    public String getTaxType() {
      return null;
    }
  }

  /**
   * Fields are package-private and mutable, except taxRates, so a test adjusts a line after
   * building it.
   */
  static final class Line implements Calc.LineItem {
    Price price;
    boolean allowNegativePrice;
    Decimal unitQuantity;
    boolean refunded;
    boolean exchanged;
    final List<Calc.TaxRate> taxRates;
    Price modification;
    Price amountDiscount;
    /**
     * Starts empty and mutable so tests can add to it; ValidatorTest sets it to null to check the
     * missing case.
     */
    List<Decimal> percentDiscounts = new ArrayList<>();
    Decimal splitPercent;

    Line(String price, Calc.TaxRate... taxRates) {
      this.price = new Price(price);
      // Arrays.asList gives a fixed-size list over the given rates, empty when none are passed.
      this.taxRates = Arrays.asList(taxRates);
    }

    public Price getPrice() {
      return price;
    }

    public boolean allowNegativePrice() {
      return allowNegativePrice;
    }

    public Decimal getUnitQuantity() {
      return unitQuantity;
    }

    public boolean isRefunded() {
      return refunded;
    }

    public boolean isExchanged() {
      return exchanged;
    }

    public Collection<Calc.TaxRate> getTaxRates() {
      return taxRates;
    }

    public Price getModification() {
      return modification;
    }

    public Price getAmountDiscount() {
      return amountDiscount;
    }

    public Collection<Decimal> getPercentDiscounts() {
      return percentDiscounts;
    }

    public Decimal getSplitPercent() {
      return splitPercent;
    }
  }

  /**
   * Order fields are mutable like Line's; CalcTest changes vat, amountDiscount and
   * percentDiscounts on an order already handed to Calc.
   */
  static final class Order implements Calc.Order {
    boolean vat;
    boolean taxRemoved;
    final List<Line> lineItems;
    Price comboDiscount;
    Price amountDiscount;
    List<Decimal> percentDiscounts = new ArrayList<>();
    Decimal percentServiceCharge;

    Order(Line... lineItems) {
      this.lineItems = Arrays.asList(lineItems);
    }

    public boolean isVat() {
      return vat;
    }

    public boolean isTaxRemoved() {
      return taxRemoved;
    }

    public Collection<Line> getLineItems() {
      return lineItems;
    }

    public Price getComboDiscount() {
      return comboDiscount;
    }

    public Price getAmountDiscount() {
      return amountDiscount;
    }

    public Collection<Decimal> getPercentDiscounts() {
      return percentDiscounts;
    }

    /**
     * No tip is ever set.
     */
    public Price getTip() {
      return null;
    }

    public Decimal getPercentServiceCharge() {
      return percentServiceCharge;
    }
  }

  /**
   * Logger that keeps every warning in the order given, duplicates included.
   */
  static final class Warnings implements Calc.Logger {
    final List<String> warnings = new ArrayList<>();

    public void warn(String warning) {
      warnings.add(warning);
    }
  }
}
