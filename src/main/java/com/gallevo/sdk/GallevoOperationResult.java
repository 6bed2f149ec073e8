package com.gallevo.sdk;

import androidx.annotation.IntDef;

/**
 *
 * This result object is returned by many Gallevo calls to indicate the result of the operation. An operation may proceed or fail because of several reasons. Your application should check the result before proceeding to make sure that the operation was successful.
 *
 */
public class GallevoOperationResult {

    /**
     * Status is restricted to these two ints so that lint can flag any other literal passed as a
     * status.
     */
    @IntDef({Status.SUCCESS,
             Status.FAILURE})
    @interface Status {
        int SUCCESS = 1;
        int FAILURE = 2;
    }

    /**
     * Only the factory methods set these fields; on success errorCode and errorMessage are null.
     */
    private @Status int status;
    private GallevoErrorCode errorCode;
    private String errorMessage;

    /**
     * Returns indication of success
     *
     * @return true if the operation succeeded.
     */
    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    /**
     * Returns the error code in case of failure. Use this to decide whether to take some corrective action like re-running the operation, changing some settings, or just display an error to the user.
     *
     * @return error code
     */
    public GallevoErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the error message in case of failure. This is useful while debugging and to pass on to the consumers of your application.
     *
     * @return error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Factory method to create a GallevoOperationResult with error info.
     */
    public static GallevoOperationResult createError(GallevoErrorCode errorCode, String errorMessage) {
        return new GallevoOperationResult(Status.FAILURE, errorCode, errorMessage);
    }

    /**
     * Factory method to create a GallevoOperationResult with success.
     */
    public static GallevoOperationResult createSuccess() {
        // On success both the error code and the error message are null, so callers should test
        // isSuccess() before reading them.
        return new GallevoOperationResult(Status.SUCCESS, null, null);
    }

    /**
     * Private constructor to prevent class instantiations.
     */
    private GallevoOperationResult(@Status int status, GallevoErrorCode errorCode,
            String errorMessage) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
