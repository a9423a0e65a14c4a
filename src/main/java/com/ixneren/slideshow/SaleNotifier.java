package com.ixneren.slideshow;

import android.content.Context;

/**
 * The sale promotion: once the sale screen has been opened, the promotion has done its job and is
 * switched off.
 */
abstract class SaleNotifier {

    static void onSaleScreenOpened(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.disableSalePromo();
        preferences.saveAsync();
    }
}
