/*
 * A checked exception that carries only a message, visible within its package.
 */
package com.oblelix.disableapplicationrevamped.error;

class ServiceException extends Exception {
    ServiceException(String message) {
        super(message);
    }
}
