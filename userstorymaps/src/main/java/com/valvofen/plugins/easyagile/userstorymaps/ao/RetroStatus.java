/*
 * OPEN or CLOSED: the states a retro's nullable status can hold.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

public enum RetroStatus {
    OPEN,
    CLOSED
}
