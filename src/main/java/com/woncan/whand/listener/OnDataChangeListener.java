package com.woncan.whand.listener;

/**
 * Receives what an NTRIP session brings.
 */
public interface OnDataChangeListener {
    /** Gets the received bytes as upper-case hex text. */
    void onDataChange(String data);

    /** Gets a refused login or an I/O failure. */
    void onError(Exception e);
}
