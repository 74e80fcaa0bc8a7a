/*
 * A checked exception with no members of its own, so it carries no message.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services.exceptions;

public class CannotRemoveYourselfException extends Exception {
}
