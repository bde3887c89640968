/*
 * Adds an AWS-specific failure reason on top of the generic ActionException, whose own reason is
 * NESTED for every constructor here. Each constructor copies the reason's criticality into the
 * inherited critical field. translateAwsException maps SDK exceptions onto these reasons, so
 * callers can test getAwsReason instead of reading service error codes.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

import software.amazon.awssdk.awscore.exception.AwsServiceException;

@SuppressWarnings("nls")
public class AwsActionException extends ActionException {

    /**
     * Each reason gives a criticality flag and a default message.
     */
    public enum AwsFailureReason {
        /**
         * All four reasons are marked critical, so every instance of this class sets critical to
         * true.
         */
        ERROR(true, "AWS failure"),
        INVALID_OBJECT(true, "The AWS object is not found"),
        TIMEOUT(true, "AWS operation timed out"),
        SAVEPOINT_MISSING(true, "Savepoint is missing");

        private final boolean critical;
        private final String message;

        AwsFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static final long serialVersionUID = 1L;

    private AwsFailureReason awsReason;

    public AwsActionException(AwsFailureReason reason) {
        super(FailureReason.NESTED, reason.getMessage());
        this.awsReason = reason;
        this.critical = reason.critical;
    }

    /**
     * The custom message replaces the reason's default text, while the reason still sets the
     * criticality.
     */
    public AwsActionException(AwsFailureReason reason, String message) {
        super(FailureReason.NESTED, message);
        this.awsReason = reason;
        this.critical = reason.critical;
    }

    /**
     * The cause's own message is not used; the reason's default text becomes the message.
     */
    public AwsActionException(AwsFailureReason reason, Throwable th) {
        super(FailureReason.NESTED, reason.getMessage(), th);
        this.awsReason = reason;
        this.critical = reason.critical;
    }

    public AwsFailureReason getAwsReason() {
        return this.awsReason;
    }

    /**
     * An existing AwsActionException is returned unchanged. A service error whose code ends in
     * NotFound (such as InvalidInstanceID.NotFound) becomes INVALID_OBJECT; anything else is
     * wrapped as ERROR. The original is kept as the cause.
     */
    public static AwsActionException translateAwsException(Throwable ex) {
        // Returning it unchanged keeps an already translated failure from being wrapped a second
        // time.
        if (ex instanceof AwsActionException) {
            return (AwsActionException)ex;
        }
        // String.valueOf turns a null error code into "null", which does not end in NotFound, so
        // such errors become ERROR.
        if ((ex instanceof AwsServiceException service) && (service.awsErrorDetails() != null)
                && String.valueOf(service.awsErrorDetails().errorCode()).endsWith("NotFound")) {
            return new AwsActionException(AwsFailureReason.INVALID_OBJECT, ex);
        }

        return new AwsActionException(AwsFailureReason.ERROR, ex);
    }
}
