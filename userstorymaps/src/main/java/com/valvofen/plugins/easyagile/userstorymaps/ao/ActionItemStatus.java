/*
 * Open or Complete: the two states an action item's status column can hold.
 */
package com.valvofen.plugins.easyagile.userstorymaps.ao;

public enum ActionItemStatus {
    Open,
    Complete
}
