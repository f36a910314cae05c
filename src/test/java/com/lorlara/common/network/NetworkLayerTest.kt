package com.lorlara.common.network

import android.util.Base64
import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.LoginTokenInvalidEvent
import com.lorlara.common.util.UploadUtils
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** The network layer as the app joins it: ApiFactory on the base_url setting, the converter and RxBus. */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    private val server = MockWebServer()
    /**
     * A getter, so each use builds a fresh LoginApi from ApiFactory.
     */
    private val api get() = ApiFactory.create(LoginApi::class.java)

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 18090)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun successReplyCarriesDataAndTheStoredToken() {
        // Saved before the call so the request can be checked for it in the token header.
        AccountManager.saveToken("t-1")
        server.enqueue(MockResponse().setBody("""{"code":2000,"msg":"ok","data":{"phone":"13800000000","send_type":"1"}}"""))
        val result = api.sendCode(1, "13800000000").blockingFirst()
        assertEquals("13800000000", result.data?.phone)
        val request = server.takeRequest()
        assertEquals("/common/sendSms", request.path)
        assertEquals("t-1", request.getHeader("token"))
        // The form body lists send_type before phone, and the 1 passed to sendCode arrives as
        // send_type.
        assertEquals("send_type=1&phone=13800000000", request.body.readUtf8())
    }

    @Test
    fun errorCodeReachesTheCallerAsNetWorkError() {
        server.enqueue(MockResponse().setBody("""{"code":1001,"msg":"验证码错误","data":null}"""))
        // A reply with code 1001 reaches the subscriber as an error carrying that code and msg,
        // not as a result; awaitDone bounds the wait at 10 s.
        api.sendCode(1, "1").test().awaitDone(10, TimeUnit.SECONDS)
            .assertError { it is NetWorkError && it.code == 1001 && it.msg == "验证码错误" }
    }

    @Test
    fun expiredTokenPostsLoginTokenInvalidEvent() {
        // Subscribed before the call so the event posted during it is recorded; a 401 reply must
        // post exactly one event and still fail the call.
        val events = RxBus.toObservable(LoginTokenInvalidEvent::class.java).test()
        server.enqueue(MockResponse().setBody("""{"code":401,"msg":"请重新登录","data":null}"""))
        api.logout().test().awaitDone(10, TimeUnit.SECONDS).assertError { it is NetWorkError }
        events.assertValueCount(1)
    }

    @Test
    fun refusedUploadFailsItsStream() {
        val uploadUrl = server.url("/upload").toString()
        // The token's last colon-separated part carries, as URL-safe Base64 JSON, an uploadUrl on
        // this server; the first queued reply hands out that token, the second refuses the upload.
        val policy = Base64.encodeToString("{\"uploadUrl\":\"$uploadUrl\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        server.enqueue(MockResponse().setBody("""{"code":2000,"msg":"ok","data":{"token":"k:s:$policy","upload_url":"$uploadUrl","expires":3600}}"""))
        server.enqueue(MockResponse().setBody("""{"code":1001,"msg":"上传凭证无效或已过期","data":null}"""))
        val clip = File.createTempFile("clip", ".mp4").apply { writeText("clip") }
        val upload = UploadUtils.uploadVideo(UploadUtils.TYPE_USER, clip.path).test()
        val end = System.currentTimeMillis() + 10_000
        // Polls in 50 ms steps for up to 10 s, idling the main looper between polls so work posted
        // there can run.
        while (!upload.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper()
        // The stream's error message must be the msg of the refusing reply.
        upload.assertError { it.message == "上传凭证无效或已过期" }
    }
}
