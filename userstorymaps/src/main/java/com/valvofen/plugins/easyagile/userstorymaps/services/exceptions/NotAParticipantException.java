/*
 * A checked exception with no fields or constructors, carrying no message.
 */
package com.valvofen.plugins.easyagile.userstorymaps.services.exceptions;

public class NotAParticipantException extends Exception{
}
