/*
 * Shows a user policy either as a WebView or as a TextView, chosen by the policy type's htmlFormat
 * flag. Assigning userPolicy inflates the matching layout into this view and fills it with the
 * description. HTML content is unescaped, and the style block is put in place of its closing head
 * tag before loading.
 */
package com.calvirio.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.calvirio.R
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.policy.UserPolicyWebViewClient
import com.calvirio.utils.AppHelper
import org.apache.commons.text.StringEscapeUtils

class PolicyView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

  var userPolicy: UserPolicyResponse? = null
    /**
     * Each non-null assignment inflates and adds another child layout, while null only clears the
     * field.
     */
    @JvmName("userPolicy") set(value) {
      value?.also {
        if (it.type.htmlFormat) {
          inflateWebView(it.description)
        } else {
          inflateTextView(it.description)
        }
      }
      field = value
    }

  /**
   * Explicit setter for Java callers; the JvmName on the property setter avoids a clash with this
   * method.
   */
  fun setUserPolicy(policy: UserPolicyResponse?) { userPolicy = policy }

  /**
   * The block ends with "</head>" because it replaces the document's own closing tag, so the head
   * stays closed; HTML without a head tag gets no style.
   */
  val style = """
    <style>
      html * { font-family: Roboto, Arial, sans-serif !important; }
      body { padding: 0px 16px; }
    </style>
    </head>""".trimIndent()

  private fun inflateWebView(content: String) {
    View.inflate(context, R.layout.widget_policy_view_webview, this)
    findViewById<WebView>(R.id.policyViewWebView)?.apply {
      webViewClient = UserPolicyWebViewClient()
      settings.defaultFontSize = 18
      // The base URL is null, and the prepared HTML is loaded as UTF-8 text.
      loadDataWithBaseURL(null, prepare(content), "text/html; charset=utf-8", "utf8", null)
    }
  }

  private fun inflateTextView(content: String) {
    View.inflate(context, R.layout.widget_policy_view_textview, this)
    findViewById<TextView>(R.id.policyViewTextView)?.apply {
      text = AppHelper.fromEscapedHtml(content)
    }
  }

  // Unescapes the HTML and injects the style block in place of the closing head tag.
  private fun prepare(html: String): String {
    // Unescape first: an escaped description holds "&lt;/head&gt;", which the replace would not
    // match.
    val unescapedHtml = StringEscapeUtils.unescapeHtml4(html)
    return unescapedHtml.replace("</head>", style)
  }
}
