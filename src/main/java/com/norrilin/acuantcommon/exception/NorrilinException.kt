package com.norrilin.acuantcommon.exception

/**
 * The NorrilinException class
 *
 * This is a custom exception that extends the java Exception class
 */
class NorrilinException : Exception {
    /**
     * Only a message is accepted; no cause can be chained through this constructor.
     */
    constructor(message: String) : super(message)
}
