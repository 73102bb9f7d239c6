/*
 * Stand-in for com.google.android.net.ParentalControlState, which the SDK 35 host does not have.
 */
package com.google.android.net;

public class ParentalControlState {
    public boolean isEnabled;
    public String redirectUrl;
}
