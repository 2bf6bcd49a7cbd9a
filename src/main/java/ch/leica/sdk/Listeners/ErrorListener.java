/*
 * Called with each error; Device implements it and forwards the error to its own listener.
 */
package ch.leica.sdk.Listeners;

import ch.leica.sdk.ErrorHandling.ErrorObject;

public interface ErrorListener {
    void onError(ErrorObject errorObject);
}
