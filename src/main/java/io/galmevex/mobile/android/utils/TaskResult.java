/*
 * Holds a task's outcome as either a success value or an error code with a cause and an optional
 * message. Only the single-argument constructor sets isSuccess to true; the error constructors
 * leave the result null.
 */
package io.galmevex.mobile.android.utils;

public class TaskResult<T> {
    private Exception mError;
    private Throwable mThrowable;
    private boolean mIsSuccess = false;
    private T mResult;
    private int mErrorCode;
    private String mErrorMessage;

    public T getResult() {
        return mResult;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Instantiates an object for an error result.
     */
    public TaskResult(int errorCode, Exception error) {
        mErrorCode = errorCode;
        mError = error;
    }

    /**
     * A call with an Exception argument picks the more specific Exception overload, which fills
     * getError and leaves getThrowable null.
     */
    public TaskResult(int errorCode, Throwable throwable) {
        mErrorCode = errorCode;
        mThrowable = throwable;
    }

    /**
     * Instantiates an object for a success result.
     *
     * @param result the object representing the result, can be null
     */
    public TaskResult(T result) {
        // A null result still counts as a success.
        mIsSuccess = true;
        mResult = result;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public Exception getError() {
        return mError;
    }

    public TaskResult(int errorCode, Throwable throwable, String msg) {
        this(errorCode, throwable);
        mErrorMessage = msg;
    }
}
