/*
 * Uploads local images and videos to a storage service as RxJava streams, after first asking the
 * backend for an upload token for the given module. uploadImages and uploadVideo call getToken,
 * which stores the returned token entity in tokenMap with a local timestamp, and only then flatMap
 * into the upload step. Images are compressed with Luban first and then uploaded one at a time.
 * fileUpload builds a new Qiniu UploadManager, reads the module's token from tokenMap and turns
 * the SDK callback into one UploadUIEntity or an error.
 */
package com.lorlara.common.util

import android.util.Log
import com.google.gson.Gson
import com.lorlara.common.base.Application
import com.lorlara.common.entity.UploadEntity
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.HttpClient
import com.lorlara.common.network.base.BaseApi
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.dynamic.UploadUIEntity
import com.lorlara.fallinlove.entity.upload.UploadResponse
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.FileRecorder
import com.qiniu.android.storage.KeyGenerator
import com.qiniu.android.storage.UpCancellationSignal
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qiniu.android.utils.UrlSafeBase64
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import top.zibin.luban.Luban
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException

object UploadUtils {

    /**
     * Null until initializeUpload first runs; fileUpload replaces it with a new manager on every
     * call.
     */
    private var uploadManager: UploadManager? = null

    /**
     * 默认最大视频本地缓存文件大小:100M
     */
    const val MAX_LOCAL_VIDEO_FILE_SIZE = 100 * 1024 * 1024L

    val TYPE_USER = "user"
    val TYPE_MODEL = "model"

    /**
     * Keyed by module; getToken overwrites the entry on each successful fetch, and the upload
     * methods read the token and URL from here.
     */
    private val tokenMap = mutableMapOf<String, UploadEntity>()

    /**
     * Emits one list after every image has uploaded in order; any compression or upload failure
     * errors the whole stream.
     */
    fun uploadImages(module: String, list: List<String>): Observable<List<UploadUIEntity>> {
        return getToken(module)
            .flatMap {
                compressAndUploadImages(module, list)
            }
    }

    fun uploadVideo(module: String, filePath: String): Observable<UploadUIEntity> {
        // getToken's Unit value is ignored; flatMap only makes the upload wait until the token is
        // stored.
        return getToken(module).flatMap {
            fileUpload(module, filePath)
        }
    }

    /**
     * Example: expires 3600 gives 3600 × 0.75 × 1000 = 2,700,000 ms, so the token counts as valid
     * for 45 minutes after createTime. A missing entry, an empty token or a null expires always
     * gives false.
     */
    private fun isTokenValid(module: String): Boolean {
        tokenMap[module]?.let {
            if (it.token.isNullOrEmpty()) {
                return false
            }
            val overTime = System.currentTimeMillis() - (it.createTime ?: 0)
            return overTime < (it.expires ?: 0) * 0.75 * 1000
        }
        return false
    }


    private fun getToken(module: String): Observable<Unit?> {
        return ApiFactory.create(BaseApi::class.java)
            .uploadToken(module)
            .map {
                // When data is null, the old entry (if any) stays in place and Unit is still
                // emitted.
                it.data?.let { data ->
                    data.createTime = System.currentTimeMillis()
                    tokenMap[module] = data
                }
                Unit
            }
    }

    /**
     * 压缩并且上传图片
     */
    internal fun compressAndUploadImages(
        module: String,
        pathList: List<String>
    ): Observable<List<UploadUIEntity>> {
        // An empty pathList emits an empty list without uploading anything.
        return Observable.fromIterable(pathList)
            .map {
                // get() compresses synchronously on the subscribing thread and returns a list, of
                // which only the first file is used.
                Luban.with(Application.instance)
                    .ignoreBy(300) // Ignore images smaller than 300k
                    .load(it)
                    .get()[0]
            }
            .concatMap {
                // concatMap uploads one file at a time and keeps the input order; the result's
                // filePath is the compressed file's path.
                fileUpload(module, it.path)
            }
            .toList()
            .flatMapObservable { Observable.create { e -> e.onNext(it); e.onComplete() } }
    }

    /**
     * 上传文件
     */
    private fun uploadFile(
        module: String,
        filePath: String
    ): Observable<UploadUIEntity> {
        // Read when the Observable is built, not on subscription; a missing entry leaves both
        // values empty.
        val uploadUrl = tokenMap[module]?.upload_url ?: ""
        val token = tokenMap[module]?.token ?: ""
        return Observable.create { emitter ->
            val request: Request = Request.Builder()
                .url(uploadUrl)
                .post(
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("token", token)
                        .addFormDataPart(
                            "file",
                            filePath,
                            File(filePath).asRequestBody("application/octet-stream".toMediaTypeOrNull())
                        ) //path:文件路径
                        .build()
                )
                .build()
            // execute() blocks the subscribing thread; anything it throws reaches the emitter as
            // an error through Observable.create.
            val response = HttpClient.getImageClient().newCall(request).execute()
            if (response.isSuccessful) {
                response.body?.let { responseBody ->
                    responseBody.string()?.let {
                        val response = Gson().fromJson(it, UploadResponse::class.java)
                        // Only server code 2000 produces an item and completes the stream; any
                        // other reply fails it.
                        if (response?.code == BaseResult.CODE_SUCCESS) {
                            // img_path becomes the url for any file type; video_cover stays empty
                            // when the reply has none.
                            UploadUIEntity().apply {
                                this.filePath = filePath
                                this.url = response.data?.img_path ?: ""
                                this.videoCover = response.data?.video_cover ?: ""
                            }.run {
                                emitter.onNext(this)
                                emitter.onComplete()
                            }
                        } else emitter.onError(IOException(response?.msg ?: it))
                    }
                }
            } else emitter.onError(IOException("upload failed: HTTP ${response.code}"))
        }
    }


    /**
     * Gives the SDK a FileRecorder in the temp-file directory so upload progress records survive;
     * if that directory cannot be found, recorder stays null and the fixed dirPath is only used
     * for key lookups.
     */
    private fun initializeUpload() {
        var dirPath = "/storage/emulated/0/Download"
        var recorder: FileRecorder? = null
        try {
            dirPath = File.createTempFile("qiniu_xxxx", ".tmp").parent
            recorder = FileRecorder(dirPath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 避免记录文件冲突(特别是同名key,可选)
        val keyGen: KeyGenerator = object : KeyGenerator {
            // Example: key null and path /a/b.jpg give "null_._gpj.b/a/", so the same file gets
            // the same record key and different files do not collide.
            override fun gen(key: String?, file: File): String {
                val data = "${key}_._${StringBuffer(file.absolutePath).reverse()}"
                Log.d("qiniu", data)
                val base64 = UrlSafeBase64.encodeToString(data)
                // The record file is named by the URL-safe Base64 of data; a missing file is only
                // logged, and the raw data string is still returned as the key.
                val record = File(dirPath, base64)
                try {
                    val reader =
                        BufferedReader(FileReader(record))
                    try {
                        while (reader.readLine() != null) {
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        try {
                            reader.close()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                return data
            }
        }
        val config = Configuration.Builder()
            .recorder(recorder, keyGen)
            .build()
        uploadManager = UploadManager(config)
    }


    internal fun fileUpload(
        module: String,
        filePath: String
    ): Observable<UploadUIEntity> {
        initializeUpload()
        // Read when fileUpload is called, which inside the flatMap is after getToken has stored
        // the entry; it is empty if none exists.
        val token = tokenMap[module]?.token ?: ""
        return Observable.create { emitter ->
            val params: Map<String, String> = HashMap()
            var cancel = false
            // The completion handler needs both a successful transfer (info.isOK) and a success
            // code in the parsed reply body before it emits.
            uploadManager?.put(filePath, null, token, UpCompletionHandler { key, info, res ->
                if (info.isOK) {
                    // res is turned back into a string and parsed with Gson so that it uses the
                    // same UploadResponse model as the HTTP path.
                    val response = Gson().fromJson(res.toString(), UploadResponse::class.java)
                    if (response?.code == BaseResult.CODE_SUCCESS) {
                        UploadUIEntity().apply {
                            this.filePath = filePath
                            this.url = response.data?.img_path ?: ""
                            this.videoCover = response.data?.video_cover ?: ""
                        }.run {
                            emitter.onNext(this)
                            emitter.onComplete()
                        }
                    } else emitter.onError(IOException(response?.msg ?: res.toString()))
                } else emitter.onError(IOException(info.error))
            }, UploadOptions(params, null, false, UpProgressHandler { key, percent ->
                val progress = (percent * 1000).toInt()
                // Example: percent 0.42 logs 420, so progress is in thousandths; it is only logged
                // and never emitted.
                Log.e("qiniu", "$progress")
                // percent为[0.0, 1.0]的进度百分比
            }, UpCancellationSignal { cancel }))
        }
    }

}
