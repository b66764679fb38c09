/*
 * Uploads a file as a multipart POST, wrapping its body so written bytes reach an
 * UploadProgressListener that hands percentages to the caller on the activity's UI thread; the
 * result is true only for a success status.
 */
package cyveto.app

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun uploadFileWithProgressRequest(
    file: File,
    uploadUrl: String,
    activity: UploadActivity,
    progressCallback: (Int) -> Unit
): Boolean {
    return try {
        val originalRequestBody = file.asRequestBody("application/gzip".toMediaTypeOrNull())

        // The wrapper, not the raw file body, becomes the form part, so bytes are counted as the
        // multipart body streams them out.
        val countingRequestBody = UploadActivity.CountingRequestBody(
            originalRequestBody,
            UploadProgressListener(activity, progressCallback)
        )

        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("mfile", file.name, countingRequestBody)
            .build()

        val request = Request.Builder()
            .url(uploadUrl)
            .post(multipartBody)
            .build()

        val client = OkHttpClient()
        client.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
