/*
 * Callback through which the activation check reports a numeric result code.
 */
package ru.valvatro.namp.activation;

public  interface UpdateListener {
	public void onResult(int msgId);
}
