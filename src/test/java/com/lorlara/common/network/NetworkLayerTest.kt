package com.lorlara.common.network

import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.LoginTokenInvalidEvent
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
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** The network layer as the app joins it: ApiFactory on the base_url setting, the converter and RxBus. */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    private val server = MockWebServer()
    private val api get() = ApiFactory.create(LoginApi::class.java)

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 18090)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun successReplyCarriesDataAndTheStoredToken() {
        AccountManager.saveToken("t-1")
        server.enqueue(MockResponse().setBody("""{"code":2000,"msg":"ok","data":{"phone":"13800000000","send_type":"1"}}"""))
        val result = api.sendCode(1, "13800000000").blockingFirst()
        assertEquals("13800000000", result.data?.phone)
        val request = server.takeRequest()
        assertEquals("/common/sendSms", request.path)
        assertEquals("t-1", request.getHeader("token"))
        assertEquals("send_type=1&phone=13800000000", request.body.readUtf8())
    }

    @Test
    fun errorCodeReachesTheCallerAsNetWorkError() {
        server.enqueue(MockResponse().setBody("""{"code":1001,"msg":"验证码错误","data":null}"""))
        api.sendCode(1, "1").test().awaitDone(10, TimeUnit.SECONDS)
            .assertError { it is NetWorkError && it.code == 1001 && it.msg == "验证码错误" }
    }

    @Test
    fun expiredTokenPostsLoginTokenInvalidEvent() {
        val events = RxBus.toObservable(LoginTokenInvalidEvent::class.java).test()
        server.enqueue(MockResponse().setBody("""{"code":401,"msg":"请重新登录","data":null}"""))
        api.logout().test().awaitDone(10, TimeUnit.SECONDS).assertError { it is NetWorkError }
        events.assertValueCount(1)
    }
}
