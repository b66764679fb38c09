/*
 * Uploads one file as a multipart form POST and returns whether the server answered with a success
 * status; any thrown exception is printed and turned into false.
 */
package cyveto.app

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun uploadFileRequest(file: File, uploadUrl: String): Boolean {
    return try {
        val fileBody = file.asRequestBody("application/gzip".toMediaTypeOrNull())
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("mfile", file.name, fileBody)
            .build()

        val request = Request.Builder()
            .url(uploadUrl)
            .post(multipartBody)
            .build()

        val client = OkHttpClient()
        // use closes the response once its status is read, releasing it on success and failure
        // alike.
        client.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
