/*
 * Builds a three-line order taxed at one 8.25 percent sales rate, with a 5.00 order discount and a
 * 10 percent service charge. It hands the order to Calc with a Logger that prints each warning,
 * then prints the subtotals, tax, service charge and total that Calc works out. It then asks Calc
 * how a 20.00 part payment divides into gross, net and tax for each rate and into service charge.
 * Calc reads every input through the getters of these small classes. Modifications, amount and
 * percent discounts, combo discount and split percent that return null count as none, or as the
 * whole line.
 */
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Prices a small order with a sales tax, an order discount and a service charge, then splits a part payment. */
public class OrderExample {

  /**
   * Percent rate of 8.25 with no flat amount; getFlatTaxAmount and getRateAsLong return null, and
   * the name is what main prints for each tax summary.
   */
  static class SalesTax implements Calc.TaxRate {
    public String getId() { return "sales"; }
    public Decimal getRate() { return new Decimal("8.25"); }
    public Long getRateAsLong() { return null; }
    public Price getFlatTaxAmount() { return null; }
    public String getName() { return "Sales tax"; }
    public String getTaxType() { return "SALES"; }
  }

  /**
   * Line item with a whole number of units whose price may never be negative: allowNegativePrice
   * is false, so the Validator turns a negative price into 0.00 with a warning.
   */
  static class Item implements Calc.LineItem {
    final Price price;
    final Decimal quantity;
    final Price modification;
    final List<Decimal> percentDiscounts;
    final Calc.TaxRate taxRate;

    Item(String price, long quantity, String modification, List<Decimal> percentDiscounts, Calc.TaxRate taxRate) {
      this.price = new Price(price);
      this.quantity = new Decimal(quantity);
      // A null modification stays null here; the Validator reads it as 0.00.
      this.modification = modification == null ? null : new Price(modification);
      // Null is kept as given; the Validator reads a null list as no percent discounts.
      this.percentDiscounts = percentDiscounts;
      this.taxRate = taxRate;
    }

    public Price getPrice() { return price; }
    public boolean allowNegativePrice() { return false; }
    public Decimal getUnitQuantity() { return quantity; }
    public boolean isRefunded() { return false; }
    public boolean isExchanged() { return false; }
    /**
     * Every item carries exactly the one rate it was built with.
     */
    public Collection<Calc.TaxRate> getTaxRates() { return Collections.singletonList(taxRate); }
    public Price getModification() { return modification; }
    public Price getAmountDiscount() { return null; }
    public Collection<Decimal> getPercentDiscounts() { return percentDiscounts; }
    /**
     * A null split percent makes the Validator take the whole line, 100 percent.
     */
    public Decimal getSplitPercent() { return null; }
  }

  /**
   * Order-level inputs: a fixed 5.00 amount discount and a 10 percent service charge, with no
   * combo discount, order percent discounts or tip; since isVat is false, tax is added on top of
   * the prices.
   */
  static class Order implements Calc.Order {
    final List<Item> items;

    Order(Item... items) {
      // Arrays.asList gives a fixed-size list backed by the varargs array.
      this.items = Arrays.asList(items);
    }

    public boolean isVat() { return false; }
    public boolean isTaxRemoved() { return false; }
    public Collection<Item> getLineItems() { return items; }
    public Price getComboDiscount() { return null; }
    public Price getAmountDiscount() { return new Price("5.00"); }
    public Collection<Decimal> getPercentDiscounts() { return Collections.emptyList(); }
    public Price getTip() { return null; }
    public Decimal getPercentServiceCharge() { return new Decimal("10"); }
  }

  public static void main(String[] args) {
    Calc.TaxRate salesTax = new SalesTax();
    // The third item is 3 × 2.25 = 6.75 before its 10 percent discount, and the second item's 1.50
    // modification is added to its 8.00.
    Order order = new Order(
        new Item("12.50", 2, null, null, salesTax),
        new Item("8.00", 1, "1.50", null, salesTax),
        new Item("2.25", 3, null, Collections.singletonList(new Decimal("10")), salesTax));
    // Calc.Logger is implemented by a lambda that prints each warning, such as an input the
    // Validator ignores.
    Calc calc = new Calc(order, warning -> System.out.println("warning: " + warning));

    System.out.println("line subtotal:       " + calc.getLineSubtotal());
    System.out.println("discounted subtotal: " + calc.getDiscountedSubtotal());
    System.out.println("tax:                 " + calc.getTax());
    System.out.println("service charge:      " + calc.getServiceCharge());
    System.out.println("total:               " + calc.getTotal());

    // As CalcTest expects, the payment is split in proportion to the order total; there, a 30.00
    // payment of a 120.00 total yields a quarter of each amount.
    Calc.PaymentDetails payment = calc.getPaymentDetails(new Price("20.00"));
    for (Calc.TaxSummary ts : payment.taxSummaries) {
      System.out.println("payment of 20.00:    " + ts.taxRate.getName() + " gross " + ts.gross + ", net " + ts.net + ", tax " + ts.tax);
    }
    System.out.println("payment of 20.00:    service charge " + payment.serviceCharge);
  }
}
