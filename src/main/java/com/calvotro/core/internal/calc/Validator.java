package com.calvotro.core.internal.calc;

import com.calvotro.core.internal.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Reads an order's inputs for Calc. A missing value counts as the neutral one; a value that the
 * order can't carry is passed to the Logger and counts as the neutral one too.
 */
final class Validator {
  private final Calc.Order order;
  private final Calc.Logger log;

  Validator(Calc.Order order, Calc.Logger log) {
    this.order = order;
    this.log = log;
  }

  Price getPrice(Calc.LineItem li) {
    Price price = li.getPrice();
    // A line that allows negatives keeps its price unchecked, whatever its sign; a null price
    // still becomes zero.
    if (price != null && li.allowNegativePrice()) {
      return price;
    }
    return check(price, Price.ZERO, null, "line price");
  }

  Decimal getUnitQuantity(Calc.LineItem li) {
    // Unlike the price, the quantity has no range check; a missing quantity counts as one.
    return li.getUnitQuantity() == null ? Decimal.ONE : li.getUnitQuantity();
  }

  Decimal getSplitPercent(Calc.LineItem li) {
    // A split that is missing or outside 0 to 100 counts as 100, the whole item.
    return check(li.getSplitPercent(), Decimal.HUNDRED, Decimal.HUNDRED, "split percent");
  }

  Price getModification(Calc.LineItem li) {
    // There is no range check, so a negative modification lowers the price.
    return li.getModification() == null ? Price.ZERO : li.getModification();
  }

  Price getLineAmountDiscount(Calc.LineItem li) {
    return check(li.getAmountDiscount(), Price.ZERO, null, "line amount discount");
  }

  List<Decimal> getLinePercentDiscounts(Calc.LineItem li) {
    return checkPercents(li.getPercentDiscounts(), "line percent discount");
  }

  Price getComboDiscount() {
    return check(order.getComboDiscount(), Price.ZERO, null, "combo discount");
  }

  Price getOrderAmountDiscount() {
    return check(order.getAmountDiscount(), Price.ZERO, null, "order amount discount");
  }

  List<Decimal> getOrderPercentDiscounts() {
    return checkPercents(order.getPercentDiscounts(), "order percent discount");
  }

  Decimal getPercentServiceCharge() {
    return check(order.getPercentServiceCharge(), Decimal.ZERO, null, "percent service charge");
  }

  /** Leaves out the percents that are null or outside 0 to 100. */
  private List<Decimal> checkPercents(Collection<Decimal> percents, String name) {
    // Always a new list, empty when percents is null, so changing it never touches the order's own
    // list.
    List<Decimal> valid = Lists.newArrayList();
    if (percents != null) {
      for (Decimal percent : percents) {
        // With a null neutral value, a rejected percent comes back null and is dropped rather than
        // replaced. It is still warned about.
        if (check(percent, null, Decimal.HUNDRED, name) != null) {
          valid.add(percent);
        }
      }
    }
    return valid;
  }

  /**
   * Returns the value, or the neutral one when it is null or lies below zero or above max (a null
   * max sets no upper bound); the latter is passed to the Logger.
   */
  private <T extends Decimal> T check(T value, T neutral, Decimal max, String name) {
    if (value == null) {
      return neutral;
    }
    // Zero itself passes, and max is inclusive, so 100 is kept.
    if (value.compareTo(Decimal.ZERO) < 0 || (max != null && value.compareTo(max) > 0)) {
      log.warn("Ignored " + name + " " + value + ": it must be at least 0"
          + (max == null ? "" : " and at most " + max) + ".");
      return neutral;
    }
    return value;
  }
}
