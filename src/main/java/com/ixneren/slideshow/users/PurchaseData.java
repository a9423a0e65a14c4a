package com.ixneren.slideshow.users;

import com.google.firebase.database.IgnoreExtraProperties;
import com.ixneren.common.Proguard;

/**
 * One purchase of an installation, a Firebase database model mapped by public field name. Dates
 * are kept as strings, as in {@link InstallationData}.
 */
@IgnoreExtraProperties
public class PurchaseData implements Proguard.Keep {
    public String sku;
    public String purchaseDate;
}
