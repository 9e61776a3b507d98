/*
 * Callback that receives the integer outcome of a serial activation check.
 */
package ru.valvatro.namp.activation;

public interface SerialCallback {

    public void onActivationResult(final int state);
}
