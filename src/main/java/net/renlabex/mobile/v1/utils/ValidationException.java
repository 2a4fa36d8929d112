/*
 * Checked exception that carries no message, cause or fields of its own.
 */
package net.renlabex.mobile.v1.utils;

public class ValidationException extends Exception {
}
