/*
 * Callback interface with one no-argument refresh hook and no result.
 */
package com.selsafen.sip.media.iqdialer.ui.callback;

public interface OnClearListener {
    void refresh();
}
