package ru.valvatro.namp.activation;

public interface SerialCallback {

    public void onResult2(final int state);
}
