package com.talbeto.sdk.bean;

/**
 * Raise-wrist-to-wake setting; the app passes it through unread.
 */
public class TGRaiseWristConfig {
}
