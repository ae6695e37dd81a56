/*
 * Shows a web page given in the fragment arguments, with JavaScript and DOM storage enabled, and
 * hands any download the page starts to the system DownloadManager. For each download, the file
 * name is first read from the page through getFileName. The request then gets a user agent header,
 * an optional Authorization header, a completion notification and a target in the public Downloads
 * folder. Back presses step through the page history before falling back to the base fragment.
 */
package si.peldero.facility.common

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.network.api.FacilityApi

class FlexWebFragment : BaseFragment() {

    override fun getLayoutId() = R.layout.fragment_flex_web

    override fun showBottomNavigation() = false

    /**
     * The title always comes from the arguments, and assignments are ignored.
     */
    override var title: String?
        get() = arguments?.getString(ARGUMENT_TITLE)
        set(title) {
        }

    override fun initUI(context: Context, bundle: Bundle?) {
    }

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.web_view)
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            context?.let {
                Uri.parse(url).let { uri ->
                    getFileName(webView, uri) { initialUri, fileName ->
                        val request = DownloadManager.Request(initialUri)
                        request.addRequestHeader(
                            "X-User-Agent",
                            FacilityApi.getUserAgent(getDeviceId(sharedPreferences), getAppVersion(sharedPreferences))
                        )
                        // A token in the link's own authorization query parameter takes
                        // precedence. Otherwise the stored access token is sent only when the
                        // download has the same scheme, host and port as the page the fragment
                        // opened, so other sites do not receive it.
                        val authorization = initialUri.getQueryParameter("authorization")
                            ?: if (isFromLoadedOrigin(initialUri)) getAccessToken(sharedPreferences) else null
                        if (authorization != null) {
                            request.addRequestHeader("Authorization", authorization)
                        }
                        request.setTitle(fileName)
                        request.allowScanningByMediaScanner()
                        request.setDescription(TranslationUtil.getString(view.context, R.string.downloading))
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                        val dm = it.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        val downloadId = dm.enqueue(request)
                        // enqueue returns the new download id: a value above zero picks the
                        // downloading toast, and anything else picks the error toast.
                        if (downloadId > 0) {
                            Toast.makeText(it, String.format("%s %s", TranslationUtil.getString(it, R.string.downloading), fileName), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(it, String.format("%s %s", TranslationUtil.getString(it, R.string.file_download_error), fileName), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        // The field is set only when a URL argument exists, so without one every back press goes
        // straight to the base fragment.
        arguments?.getParcelable<Uri>(ARGUMENT_URL)?.let { uri ->
            webView.loadUrl(uri.toString())
            this.webView = webView
        }
    }

    override fun handleBackPress(activity: BaseActivity, customParams: Bundle): Boolean {
        return if (webView?.canGoBack() == true) {
            webView?.goBack()
            true
        } else {
            super.handleBackPress(activity, customParams)
        }
    }

    override fun onDestroyView() {
        // Clearing the reference keeps the fragment from holding a destroyed view, and
        // handleBackPress then defers to super.
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARGUMENT_URL = "url"
        private const val ARGUMENT_TITLE = "title"

        fun generateArgs(url: Uri, title: String) = Bundle().apply {
            putParcelable(ARGUMENT_URL, url)
            putString(ARGUMENT_TITLE, title)
        }
    }

    /**
     * The comparison is against the URL the fragment was opened with, not the page currently
     * shown. Uri.getPort gives -1 when no port is written, so a default port written out on only
     * one side counts as a different origin.
     */
    private fun isFromLoadedOrigin(uri: Uri): Boolean {
        val origin = arguments?.getParcelable<Uri>(ARGUMENT_URL) ?: return false
        val host = uri.host ?: return false
        return uri.scheme.equals(origin.scheme, ignoreCase = true) &&
            host.equals(origin.host, ignoreCase = true) &&
            uri.port == origin.port
    }

    /**
     * The callback runs later, when the script returns, so the download request is built
     * asynchronously after the listener has returned.
     */
    internal fun getFileName(view: WebView, uri: Uri, block: (uri: Uri, fileName: String) -> Unit) {
        view.evaluateJavascript(
            "document.getElementsByTagName('a')[0].getAttribute('download');"
        ) { res ->
            var filename = res?.replace("\"", "")?.substringAfterLast('/')?.substringAfterLast('\\')
            // Blank names and the two dot entries do not name a file, so they get a fixed fallback
            // name.
            if (filename.isNullOrBlank() || filename == "." || filename == "..") {
                filename = "file.unknown"
            }
            block(uri, filename)
        }
    }
}
