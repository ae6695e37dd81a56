package si.peldero.network.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import okio.Sink

class RequestBodyProgress(
    private val delegate: RequestBody,
    private val listener: (bytesWritten: Long, totalBytes: Long) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    override fun contentLength(): Long {
        return try {
            delegate.contentLength()
        } catch (e: Exception) {
            e.printStackTrace()
            // The default RequestBody length is -1, so listeners must accept an unknown total.
            super.contentLength()
        }
    }

    override fun writeTo(sink: BufferedSink) {
        // Buffers are written directly; real sinks are wrapped to report progress
        val countingSink = when (sink) {
            is Buffer -> sink
            else -> CountingSink(sink).buffer()
        }
        delegate.writeTo(countingSink)
        // buffer() holds bytes until flushed; without this the tail and its final progress call
        // never reach the real sink.
        countingSink.flush()
    }

    inner class CountingSink(delegate: Sink, private var bytesWritten: Long = 0) : ForwardingSink(delegate) {
        override fun write(source: Buffer, byteCount: Long) {
            // Reports 0 before the first bytes go out, so listeners see the upload start.
            if (bytesWritten == 0L) {
                listener.invoke(bytesWritten, contentLength())
            }
            super.write(source, byteCount)
            bytesWritten += byteCount
            listener.invoke(bytesWritten, contentLength())
        }
    }
}
