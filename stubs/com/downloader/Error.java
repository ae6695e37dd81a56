// Stand-in for the PRDownloader class com.downloader.Error, written for this project (the library is
// not available in this build). Why a download failed: an HTTP answer other than success, or a connection or file failure.
package com.downloader;

public final class Error {

    private boolean serverError;
    private boolean connectionError;
    private String serverErrorMessage;
    private int responseCode;
    private Throwable connectionException;

    public static Error server(int responseCode, String message) {
        Error error = new Error();
        error.serverError = true;
        error.responseCode = responseCode;
        error.serverErrorMessage = message;
        return error;
    }

    public static Error connection(Throwable cause) {
        Error error = new Error();
        error.connectionError = true;
        error.connectionException = cause;
        return error;
    }

    public boolean isServerError() {
        return serverError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Throwable getConnectionException() {
        return connectionException;
    }
}
