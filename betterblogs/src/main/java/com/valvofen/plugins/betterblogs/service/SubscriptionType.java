/*
 * Enum of four plain constants, with no fields or methods.
 */
package com.valvofen.plugins.betterblogs.service;

public enum SubscriptionType {
    WATCHER,
    GROUP_MEMBER,
    NONE,
    OPTED_OUT
}
