package billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing, which cannot be reached here. Every purchase
 * answers unpaid; only a test's own call to setPaid marks a product paid.
 */
public class Billing {
    private static final Set<String> paidProducts = new HashSet<String>();

    /** Returns whether the product is paid. */
    public static boolean purchase(Context context, String productId) {
        return paidProducts.contains(productId);
    }

    /** For tests only. */
    public static void setPaid(String productId, boolean paid) {
        if (paid) {
            paidProducts.add(productId);
        } else {
            paidProducts.remove(productId);
        }
    }
}
