// Stand-in for LightCompressor's com.abedelazizshe.lightcompressorlibrary.VideoCompressor (start/cancel).
// No video codec here: the "compression" copies the source to the destination in chunks on a worker
// thread, reporting progress, and honours cancel() between chunks. One job at a time, as the library.
package com.abedelazizshe.lightcompressorlibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoCompressor {
    private static volatile boolean cancelled;
    private static Thread job;

    private VideoCompressor() {
    }

    /**
     * The quality, isMinBitRateEnabled and keepOriginalResolution arguments are ignored here, and
     * the output is a byte-for-byte copy. The library uses them to choose the bitrate and size of
     * the re-encoded video.
     */
    public static synchronized void start(String srcPath, String destPath, CompressionListener listener,
                                          VideoQuality quality, boolean isMinBitRateEnabled, boolean keepOriginalResolution) {
        cancelled = false;
        job = new Thread(() -> compress(srcPath, destPath, listener), "VideoCompressor");
        job.start();
    }

    public static synchronized void cancel() {
        cancelled = true;
    }

    private static void compress(String srcPath, String destPath, CompressionListener listener) {
        listener.onStart();
        File src = new File(srcPath);
        if (!src.isFile() || src.length() == 0) {
            listener.onFailure("The provided video is invalid: " + srcPath);
            return;
        }
        long total = src.length();
        long done = 0;
        // The source may be the destination file itself: read it all before writing.
        byte[] data = new byte[(int) total];
        try (InputStream in = new FileInputStream(src)) {
            int read;
            while (done < total && (read = in.read(data, (int) done, (int) (total - done))) > 0) done += read;
        } catch (Exception e) {
            listener.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        done = 0;
        try (OutputStream out = new FileOutputStream(destPath)) {
            int chunk = 64 * 1024;
            while (done < total) {
                if (cancelled) {
                    listener.onCancelled();
                    return;
                }
                int len = (int) Math.min(chunk, total - done);
                out.write(data, (int) done, len);
                done += len;
                listener.onProgress(done * 100f / total);
            }
        } catch (Exception e) {
            listener.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        if (cancelled) listener.onCancelled();
        else listener.onSuccess();
    }
}
