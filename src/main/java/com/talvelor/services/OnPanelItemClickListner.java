/*
 * Callback that lets the panel's items ask their host to show or hide the panel.
 */
package com.talvelor.services;

public interface OnPanelItemClickListner {
    /**
     * Shows the panel when show is true and hides it otherwise, fading it out when animate is true.
     */
    void onItemClicked(boolean show, boolean animate);
}
