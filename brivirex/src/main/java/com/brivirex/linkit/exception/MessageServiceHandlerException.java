/*
 * Message-only checked exception; its package-private constructor allows creation only within this
 * package.
 */
package com.brivirex.linkit.exception;

public class MessageServiceHandlerException extends Exception {
MessageServiceHandlerException(String message) {
super(message);
}

}
