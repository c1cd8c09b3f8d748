package com.privonor.android.mobile;

/**
 * A connection state of BillingClientImplPrivonor; the states are in BillingConnectionStatePrivonor.
 */
interface IBillingConnectionStatePrivonor extends IBillingConnectionState {
}
