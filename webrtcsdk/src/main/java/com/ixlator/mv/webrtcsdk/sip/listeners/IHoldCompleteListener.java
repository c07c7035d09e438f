/*
 * Callback interface that reports whether a hold operation finished successfully.
 */
package com.ixlator.mv.webrtcsdk.sip.listeners;

public interface IHoldCompleteListener {

    /**
     * Hold operation was completed
     * @param success was successful
     */
    void holdComplete(boolean success);
}
