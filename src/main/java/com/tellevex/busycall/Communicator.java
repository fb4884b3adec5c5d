/*
 * Callbacks the hosting activity supplies to check, buy and price the in-app item.
 */
package com.tellevex.busycall;

public interface Communicator {
    Boolean CheckUserBoughtItem();
    void MakeInAppPurchase();
    String GetSkuPrice();
}
