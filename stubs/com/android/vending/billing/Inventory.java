// Stand-in for the in-app billing inventory (see IabHelper): the purchases that were made through it.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory
{
    private final Set<String> skus = new HashSet<String>();

    void add(Purchase purchase)
    {
        skus.add(purchase.getSku());
    }

    public boolean hasPurchase(String sku)
    {
        return skus.contains(sku);
    }
}
