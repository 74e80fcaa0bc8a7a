/*
 * A checked exception that adds no fields, constructors or message.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services.exceptions;

public class RetroNotFoundException extends Exception {
}
