package com.obvora.chess;

/**
 * Item value callback.
 */
public interface ValueListener {

	/**
     * Called when selected index changed.
     */
    void setIndex(int index);

    /**
     * Called when enabled changed.
     */
    void setEnabled(boolean enabled);
}
