// Stand-in for the event tracker's purchase record: the item bought and its price.
package com.analytics.tracking.events;

import java.math.BigDecimal;

public class PurchaseRecord extends EventRecord {

    public PurchaseRecord() {
        super("Purchase");
    }

    public PurchaseRecord setItemName(String itemName) {
        set("itemName", itemName);
        return this;
    }

    public PurchaseRecord setItemPrice(BigDecimal itemPrice) {
        set("itemPrice", itemPrice);
        return this;
    }
}
