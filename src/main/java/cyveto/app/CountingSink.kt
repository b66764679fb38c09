/*
 * Forwards writes to the wrapped sink and reports the running upload total against the request
 * body's content length to its listener.
 */
package cyveto.app

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

class CountingSink(sink: BufferedSink, private val requestBody: UploadActivity.CountingRequestBody): ForwardingSink(sink) {
    var bytesWritten: Long = 0
    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        // Counted only after the forwarded write returns, so a failed write is never reported.
        bytesWritten += byteCount
        requestBody.listener.onRequestProgress(bytesWritten, requestBody.contentLength())
    }
}
