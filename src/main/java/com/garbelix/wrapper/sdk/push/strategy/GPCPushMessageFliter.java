package com.garbelix.wrapper.sdk.push.strategy;

/**
 * Handed in by the SDK's caller to decide whether a push message is shown.
 */
public interface GPCPushMessageFliter {

    boolean canShow(boolean show);
}
