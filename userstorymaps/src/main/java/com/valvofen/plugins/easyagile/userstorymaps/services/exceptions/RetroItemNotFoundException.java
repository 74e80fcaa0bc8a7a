/*
 * A checked exception declaring nothing beyond what Exception provides.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services.exceptions;

public class RetroItemNotFoundException extends Exception {
}
