/*
 * Plain data holder for one installation's identifiers, install and trial dates, auth methods and
 * purchases, with public fields; @IgnoreExtraProperties makes Firebase Database skip stored
 * properties that have no matching field when it maps data onto this class.
 */
package com.ixneren.slideshow.users;

import androidx.core.util.d_2;

import com.google.firebase.database.IgnoreExtraProperties;
import com.ixneren.common.Proguard;

import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class InstallationData implements Proguard.Keep {

    public String packageId;

    public String installationId;
    public String androidId;
    public String googleAdsId;

    public List<String> authMethods = new ArrayList<>();

    public String email;
    public String firstInstallDate;
    public String lastUpdateDate;
    public String currentCountry;

    public String trialStartDate;
    public String promoCodeActivationDate;

    /**
     * The lists start empty rather than null, so callers can add to them without a null check.
     */
    public List<String> rewardedPeriodStartDates = new ArrayList<String>();

    public List<d_2> subscriptionCancelDetectionDates = new ArrayList<>();

    public int currentVersionCode;

    public String deviceName;

    public String firebaseUserId;

    public List<PurchaseData> purchases = new ArrayList<PurchaseData>();
}
