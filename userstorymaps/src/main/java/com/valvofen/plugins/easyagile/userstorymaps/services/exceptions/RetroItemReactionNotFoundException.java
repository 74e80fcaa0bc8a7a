/*
 * A checked exception with no members, so callers see no message.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services.exceptions;

public class RetroItemReactionNotFoundException extends Exception {
}
