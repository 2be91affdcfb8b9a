// Stand-in for an in-app billing purchase (see IabHelper).
package com.android.vending.billing;

public class Purchase
{
    private final String sku;

    Purchase(String sku)
    {
        this.sku = sku;
    }

    public String getSku()
    {
        return sku;
    }
}
