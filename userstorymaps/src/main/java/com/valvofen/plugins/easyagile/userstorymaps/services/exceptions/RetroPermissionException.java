/*
 * A checked exception with an empty body and no message.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services.exceptions;

public class RetroPermissionException extends Exception {
}
