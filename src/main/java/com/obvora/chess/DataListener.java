package com.obvora.chess;

/**
 * Callback for received data and errors.
 */
public interface DataListener {

    /**
     * Called when message is received.
     */
    void receiveData(int connectionId, byte[] messageData);

    /**
     * Called when there was an error.
     */
    void onError(Exception e, NetworkConnection source);
}
