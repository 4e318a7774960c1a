/*
 * Declares a checked exception with no fields, constructors or message of its own.
 */
package br.onion.exception;

public class ServerConnectionException extends Exception {
}
