// Plain stand-in for the display ad SDK (com.widespace) so the project's code can run;
// no ad is ever fetched or shown.
package com.widespace.exception;

/**
 * Kinds of error an ad space may report.
 */
public enum ExceptionTypes {
	NETWORK, PARSING
}
