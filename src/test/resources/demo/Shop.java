/*
 * Demo program whose main runs a sale, a failing order, a restock and updates to long, float and
 * double fields. It prints 2, then caught only 2 left, then 2 6 5 1.5 6.0 shop.
 */
package demo;

public class Shop {
	static int sold;
	int stock = 3;
	long total;
	double rate = 1.5;

	int sell(int amount) {
		int left = stock;
		// left is written before the check, so order(10) sets it to 2 - 10 = -8 and then throws
		// with stock still 2.
		left = left - amount;
		if (amount > stock) {
			throw new IllegalStateException("only " + stock + " left");
		}
		stock = left;
		sold += amount;
		return left;
	}

	void order(int amount) {
		sell(amount);
	}

	int restock(int times) {
		int added = 0;
		for (int i = 0; i < times; i++) {
			added += 2;
		}
		stock += added;
		return stock;
	}

	long addTotal(long price) {
		total = total + price;
		return total;
	}

	float half(float value) {
		return value / 2;
	}

	double scale(double value) {
		rate = rate * 2;
		return value * rate;
	}

	String name() {
		return "shop";
	}

	public static void main(String[] args) {
		Shop shop = new Shop();
		System.out.println(shop.sell(1));
		try {
			shop.order(10);
		} catch (IllegalStateException e) {
			System.out.println("caught " + e.getMessage());
		}
		int left = shop.stock;
		System.out.println(left + " " + shop.restock(2) + " " + shop.addTotal(5L) + " " + shop.half(3f) + " "
				+ shop.scale(2.0) + " " + shop.name());
	}
}
