// Stand-in for the PRDownloader class com.downloader.OnCancelListener, written for this project (the library is
// not available in this build). A download callback.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
