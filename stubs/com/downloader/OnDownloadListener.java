// Stand-in for the PRDownloader class com.downloader.OnDownloadListener, written for this project (the library is
// not available in this build). Told once, when a download ends.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
