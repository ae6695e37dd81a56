// Stand-in for LightCompressor's com.abedelazizshe.lightcompressorlibrary.CompressionListener.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float percent);

    void onCancelled();
}
