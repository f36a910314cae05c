/*
 * Hosts a WebView built on the application context, added to containerWeb in initUI and removed
 * and destroyed in onDestroy. The type extra decides what initData loads. Type 888 loads a
 * token-suffixed page, and type 0 loads the given URL with this activity exposed to script. Any
 * other type loads the bundled local page; its text is then requested from the view model and
 * pushed into the page through callJS when protocolLiveData emits. File inputs in the page are
 * answered through a picker started with request code 1001 and completed in onActivityResult.
 */
package com.lorlara.fallinlove.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.init
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.MatisseUtils
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.mine.MemberCenterActivity
import com.lorlara.fallinlove.vm.WebViewModel
import com.zhihu.matisse.Matisse
import kotlinx.android.synthetic.main.activity_web.*
import org.json.JSONObject

class WebActivity : ViewModelActivity<WebViewModel>(R.layout.activity_web) {


    companion object {
        private const val EXTRA_ARG_TYPE = "type"
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        /**
         * Only the type and title are sent, so passing type 0 here loads no page, because that
         * branch needs a URL.
         */
        fun start(
            context: Context,
            type: Int,
            title: String
        ) {
            context.startActivity(singleTop(
                Intent(
                    context,
                    WebActivity::class.java
                ).putExtra(EXTRA_ARG_TYPE, type).putExtra(EXTRA_TITLE,title)
            )
            )
        }

        /**
         * Always sends type 0, the branch that loads the URL and registers the script interface.
         */
        fun start(
            activity: Context,
            url: String,
            title: String
        ) {
            activity.startActivity(
                singleTop(
                    Intent(
                        activity,
                        WebActivity::class.java
                    ).putExtra(EXTRA_URL, url).putExtra(EXTRA_ARG_TYPE,0).putExtra(EXTRA_TITLE,title))
            )
        }
    }

    override val viewModel: Lazy<WebViewModel> = viewModels()

    private val webUrl = "file:///android_asset/local/local.html"

    private var beautifulUrl = "https://h5.app.example/jfnumber?type=3&token="

    private val webView by lazy {
        WebView(applicationContext)
    }

    /**
     * Pending file-chooser answer, held between onShowFileChooser and onActivityResult and cleared
     * once answered.
     */
    private var callback : ValueCallback<Array<Uri>>? = null

    override fun initUI() {
        init(webView)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                valueCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                callback = valueCallback
                MatisseUtils.selectPicture(this@WebActivity, 1001, 1)
                // Returning true tells the WebView that this client will invoke the callback,
                // which onActivityResult does for every result with request code 1001.
                return true
            }
        }
        containerWeb.addView(
            webView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        titleWebView.setTitleTextContent(intent.getStringExtra(EXTRA_TITLE))
    }

    override fun initData() {
        // A missing type defaults to 0, the same branch the URL overload of start uses.
        when (intent.getIntExtra(EXTRA_ARG_TYPE, 0)) {
            888 -> {
                webView.settings.javaScriptEnabled = true
                val background = 0x00000000
                webView.setBackgroundColor(background)//当然我们也要去掉他的背景
                val token = AccountManager.token
                // Without a token nothing is loaded and the view stays empty.
                if (token != null) {
                    webView.loadUrl(beautifulUrl + token)
                }
            }
            0 -> {
                // Page script can then call memberCenter through this interface object.
                webView.addJavascriptInterface(this,"xuanlian")
                intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) };
            }
            else -> {
                webView.loadUrl(webUrl)
                webView.settings.javaScriptEnabled = true
                val background = 0x00000000//这里的代码我们用RGB编码，注意前两位表示透明度，后6位才表示颜色具体数值
                webView.setBackgroundColor(background)//当然我们也要去掉他的背景
                val type = intent.getIntExtra(EXTRA_ARG_TYPE, 0)
                // The type is sent as a string, so 3 becomes "3". The reply arrives through
                // protocolLiveData, which initViewModel observes.
                viewModel.value.getProtocol(type.toString())
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.protocolLiveData.observe(this) {
            // Quoted as a JS string literal so the text cannot break out of the call
            webView.loadUrl("javascript:callJS(${JSONObject.quote(it)})")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                val result = Matisse.obtainResult(intent)
                if (result != null) {
                    if (result.size > 0) {
                        // A successful pick hands over the chosen Uris and clears the callback, so
                        // the null answer below becomes a no-op.
                        callback?.onReceiveValue(result.toTypedArray())
                        callback = null
                    }
                }
            }
            // A cancelled or empty pick still answers the page, or its file input stays waiting.
            callback?.onReceiveValue(null)
            callback = null
        }
    }

    override fun onDestroy() {
        // The view is detached before it is destroyed, so it is no longer in the hierarchy while
        // it is torn down.
        containerWeb.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Called from page script through the interface added for type 0. It opens the member center
     * and closes this screen.
     */
    @JavascriptInterface
    fun memberCenter(){
        startActivity(singleTop(Intent(this@WebActivity,MemberCenterActivity::class.java)))
        finish()
    }
}
