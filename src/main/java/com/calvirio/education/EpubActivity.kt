/*
 * Shows an EPUB that has been unpacked under the app cache directory, inside a WebView, serving
 * its files through a WebViewAssetLoader instead of direct file access. onInitialize reads the
 * path extra and resolves baseDir. It then points the WebView at the loader's host. Each request
 * under /cache/ goes through createResponse, which confines it to baseDir and picks a directory's
 * index file. createFileResponse sets the content type and swaps any font for a bundled Roboto
 * file. Links to other hosts leave the app through an ACTION_VIEW intent.
 */
package com.calvirio.education

import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerApplication
import kotlinx.android.synthetic.main.activity_epub.*
import java.io.File
import java.io.FileInputStream

/**
 * Intent extra key holding a path relative to the application cache directory; onInitialize reads
 * it and finishes the activity when it is absent.
 */
const val EPUB_PATH_ARG_KEY = "com.calvirio.education.path"

class EpubActivity : ZimmerActivity() {
    override val viewResID: Int? = R.layout.activity_epub
    override val viewType = ViewType.CURVED_HEADER

    /**
     * Content root resolved in onInitialize; while it is null, every request under /cache/ gets a
     * 404.
     */
    private var baseDir: File? = null
    /**
     * Handles requests whose path starts with /cache/ on the loader's host; the handler receives
     * the rest of the path after that prefix, which createResponse maps onto baseDir.
     */
    val assetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/cache/") {
            createResponse(it)
        }.build()

    override fun onInitialize() {
        setToolbarTitleString(R.string.gen_education)
        setHasBackIcon(true)
        setIncludeContentTopPadding(false)

        val path = intent.getStringExtra(EPUB_PATH_ARG_KEY)
        path?.let { p ->
            baseDir = findBaseDir(p)

            /**
             * shouldInterceptRequest: asset loader to handle content from file system
             * shouldOverrideUrlLoading: links outside the asset host are opened in an external app
             */
            epubWebview?.apply {
                overScrollMode = View.OVER_SCROLL_NEVER
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): WebResourceResponse? {
                        // The loader answers only URLs on its host under the /cache/ prefix; for
                        // anything else it returns null and the WebView loads the request itself.
                        return request?.url?.let { url -> assetLoader.shouldInterceptRequest(url) }
                    }
                    // A link with any other host is handed to an external ACTION_VIEW intent, and
                    // returning true keeps the WebView on the current page.
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean = if (request?.url?.host != "appassets.androidplatform.net") {
                        startActivity(Intent(Intent.ACTION_VIEW, request?.url))
                        true
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        view?.apply {
                            // Runs after each page load to push the body down 32px; it depends on
                            // javaScriptEnabled being set below.
                            loadUrl("javascript:(function(){document.body.style.paddingTop='32px'})();")
                        }
                    }
                }
                settings?.apply {
                    allowContentAccess = false
                    allowFileAccess = false
                    // Scales a base of 80 percent by the system font scale, e.g. fontScale 1.25
                    // gives 80 * 1.25 = 100.
                    textZoom = (80 * this@EpubActivity.resources.configuration.fontScale).toInt()
                    javaScriptEnabled = true
                }

                // The path after /cache/ is empty here, so createResponse resolves baseDir itself
                // and serves its index or first xhtml file.
                loadUrl("https://appassets.androidplatform.net/cache/")
            }
        }

        // Close activity if no data provided
        if (path == null) {
            finish()
        }
    }

    /**
     * Joins the cache directory with the extra, then takes the first directory found depth-first
     * that directly holds an .xhtml file, falling back to the joined directory when none does.
     */
    private fun findBaseDir(path: String): File {
        val dir = File("${ZimmerApplication.getApp().cacheDir}${File.separator}$path")
        val result = recursiveSearch(dir)
        return result ?: dir
    }

    /**
     * Searches depth-first in listFiles order; listFiles returns null for plain files, which stops
     * the recursion on them.
     */
    private fun recursiveSearch(path: File): File? {
        if (containsXhtml(path)) return path
        path.listFiles()?.forEach { file ->
            val result = recursiveSearch(file)
            if (result != null) return result
        }
        return null
    }

    private fun containsXhtml(path: File): Boolean {
        val files = path.listFiles { file -> file.extension == "xhtml" }
        return files?.isNotEmpty() == true
    }

    private fun createResponse(path: String): WebResourceResponse {
        // The canonical form resolves ".." and symlinks, so the prefix check below compares real
        // locations.
        val baseDir = baseDir?.canonicalPath ?: return create404Response()
        val file = File("$baseDir${File.separator}$path").canonicalFile
        // Rejects any target outside baseDir; the separator suffix stops a sibling such as "book2"
        // from matching a base named "book".
        if (file.path != baseDir && !file.path.startsWith("$baseDir${File.separator}")) {
            return create404Response()
        }
        if (!file.exists()) return create404Response()
        // Directory requests, the root included, serve index.xhtml when present, otherwise the
        // first .xhtml file listed.
        if (file.isDirectory) {
            // search for index files
            val firstHTMLFile = file.listFiles { f -> f.extension == "xhtml" }
            val index = firstHTMLFile?.firstOrNull { f -> f.nameWithoutExtension == "index" }
            val mainFile = index ?: firstHTMLFile?.firstOrNull()
            return if (mainFile == null) {
                create404Response()
            } else {
                createFileResponse(mainFile)
            }
        } else {
            return createFileResponse(file)
        }
    }

    private fun create404Response() = WebResourceResponse(
        "text/html",
        "utf-8",
        404,
        "Not Found",
        mapOf(),
        null
    )

    private fun createFileResponse(file: File): WebResourceResponse {
        // The extension decides the content type; binary types get no encoding, and unknown
        // extensions leave mime null.
        val (mime, encoding) = when (file.extension) {
            "xhtml" -> "application/xhtml+xml" to "utf-8"
            "html" -> "text/html" to "utf-8"
            "xml" -> "application/xml" to "utf-8"
            "ttf" -> "font/ttf" to null
            "png" -> "image/png" to null
            "jpeg", "jpg" -> "image/jpeg" to null
            "css" -> "text/css" to "utf-8"
            "js" -> "text/javascript" to "utf-8"
            else -> null to null
        }

        // Fonts are replaced with the bundled Roboto assets
        val response: WebResourceResponse? = if (mime == "font/ttf") {
            // The requested font's bytes are never read; names containing "bold" in any letter
            // case get roboto_medium, and all others get roboto_regular.
            val stream = if (file.name.contains("bold", ignoreCase = true)) {
                ZimmerApplication.getApp().assets.open("roboto_medium.ttf")
            } else {
                ZimmerApplication.getApp().assets.open("roboto_regular.ttf")
            }

            WebResourceResponse(mime, encoding, stream)
        } else {
            mime?.let { WebResourceResponse(mime, encoding, FileInputStream(file)) }
        }

        // The response is null only for unmapped extensions, which are answered with 406.
        return response
            ?: WebResourceResponse(
                "text/html",
                "utf-8",
                406,
                "Not Acceptable",
                mapOf(),
                null
            )
    }
}
