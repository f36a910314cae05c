/*
 * Shares a web page link to WeChat through the open SDK. It creates an API handle for a fixed app
 * id and stops with a toast when WeChat is not installed. Otherwise it wraps the URL, title,
 * description and thumbnail in a WXMediaMessage and sends it as a SendMessageToWX request, either
 * to a chat or to the timeline.
 */
package com.lorlara.common.util

import android.content.Context
import android.graphics.Bitmap

import com.lorlara.common.extension.toast
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WXShareUtil {

    /**
     * Nullable arguments go straight into the SDK objects without checks; isSession defaults to
     * true, so a share goes to a chat unless told otherwise.
     */
    fun shareWeb(
        context: Context?,
        webUrl: String?,
        title: String?,
        content: String?,
        bitmap: Bitmap?,
        isSession: Boolean = true
    ) {
        val iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")

        if (!iwxapi.isWXAppInstalled) {
            "您还没有安装微信".toast()
            return
        }
        // 初始化一个WXWebpageObject对象
        val webpage = WXWebpageObject()
        // 设置url
        webpage.webpageUrl = webUrl
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage(webpage)
        // 设置标题
        msg.title = title
        // 设置描述
        msg.description = content
        // 封面bitmap
        msg.setThumbImage(bitmap)

        val req = SendMessageToWX.Req()
        req.transaction = "webpage"  //transaction字段用于标识一个请求
        req.message = msg
        //SendMessageToWX.Req.WXSceneTimeline代表发送到朋友圈
        //SendMessageToWX.Req.WXSceneSession代表发送到通讯录好友
        if (isSession) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        // 调用api接口
        iwxapi.sendReq(req)
    }

}
