package com.gallevo.sdk;

/**
 * Callback for the completion of an SDK operation.
 */
public interface GallevoOperationCallback {
    /**
     * Called when the operation completes.
     *
     * @param result the outcome of the operation, with an error code and message on failure.
     */
    void onCompletion(GallevoOperationResult result);
}
