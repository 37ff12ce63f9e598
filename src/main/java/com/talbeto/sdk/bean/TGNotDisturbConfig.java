package com.talbeto.sdk.bean;

/**
 * Do-not-disturb setting; the app passes it through unread.
 */
public class TGNotDisturbConfig {
}
