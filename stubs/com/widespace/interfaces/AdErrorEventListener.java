// Plain stand-in for the display ad SDK (com.widespace) so the project's code can run;
// no ad is ever fetched or shown.
package com.widespace.interfaces;

import com.widespace.exception.ExceptionTypes;

/**
 * Error callback of an ad space.
 */
public interface AdErrorEventListener {

	void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception exception);
}
