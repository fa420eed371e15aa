/*
 * Shows a single article: it starts from the repository's cached copy and, only when that is
 * missing, fetches it inside a LaunchedEffect keyed on the id and a retry counter. The screen
 * shows a loader, an error with retry, or the article, and adds share and open-link actions to the
 * top bar once the article is present. The article fields are turned into a complete HTML page
 * with its own styles and a small script, and that page is loaded into a WebView.
 */
package com.eltabex.baymedia.ui.news

import android.graphics.Color
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.data.NewsRepository
import com.eltabex.baymedia.ui.components.BackTopBar
import com.eltabex.baymedia.ui.components.ErrorState
import com.eltabex.baymedia.ui.components.LoadingBox
import com.eltabex.baymedia.util.isRtlText
import com.eltabex.baymedia.util.openUrl
import com.eltabex.baymedia.util.shareText
import com.eltabex.baymedia.util.timeAgo

/** Full-article reader. Loads the [Article] by id (cache first, one network call as a fallback)
 *  and renders its HTML in a WebView via loadDataWithBaseURL so relative asset paths resolve.
 *  Main-frame link clicks are handed to [openUrl]. */
@Composable
fun ArticleScreen(id: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    var article by remember { mutableStateOf(NewsRepository.cached(id)) }
    var failed by remember { mutableStateOf(false) }
    // Each increment changes a key of the LaunchedEffect below, so the fetch block runs again.
    var attempt by remember { mutableStateOf(0) }

    // Cache miss → one fetch. Retry by bumping `attempt`.
    LaunchedEffect(id, attempt) {
        // On a cache hit, or after a successful fetch, the effect does nothing, so retrying never
        // refetches a loaded article.
        if (article == null) {
            // Cleared before fetching so a retry shows the loader instead of the previous error.
            failed = false
            // runCatching folds a thrown exception and a null result into the same null.
            article = runCatching { NewsRepository.post(id) }.getOrNull()
            failed = article == null
        }
    }

    Column(Modifier.fillMaxSize()) {
        BackTopBar("Example News", onBack) {
            // Share and open actions appear only once an article exists, because both need its
            // title and link.
            article?.let { a ->
                IconButton(onClick = { shareText(context, a.title, "${a.title}\n${a.link}") }) {
                    Icon(Icons.Outlined.Share, contentDescription = "Share")
                }
                IconButton(onClick = { openUrl(context, a.link) }) {
                    Icon(Icons.Outlined.Public, contentDescription = "Open on news.example")
                }
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Copied to a local val so the null check smart-casts; a delegated state property
            // cannot be smart-cast.
            val a = article
            // Branch order matters: a loaded article wins over `failed`, and the loader covers the
            // state before the first fetch ends.
            when {
                a != null -> ArticleWebView(a)
                failed -> ErrorState("Couldn't open this article.") { attempt++ }
                else -> LoadingBox()
            }
        }
    }
}

@Composable
private fun ArticleWebView(a: Article) {
    val context = LocalContext.current
    // Keyed on the article id, so recomposition reuses the built string instead of rebuilding the
    // page.
    val html = remember(a.id) { buildArticleHtml(a) }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                // Same colour as the page's CSS background.
                setBackgroundColor(Color.parseColor("#F4F8F8"))
                // JavaScript must be on for the inline script at the end of the generated page to
                // run.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Sub-frame loads, such as embedded iframes, stay inside the WebView. A
                        // main-frame navigation is handed to openUrl, and returning true cancels
                        // it in the WebView.
                        if (!request.isForMainFrame) return false
                        openUrl(context, request.url.toString())
                        return true
                    }
                }
                // With the asset base URL, the relative font URLs in the CSS resolve to files
                // under assets/fonts.
                loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
            }
        },
        onRelease = { it.destroy() },
    )
}

/**
 * `&` is replaced first so the entities added after it are not escaped again: `"&"` becomes
 * `&quot;&amp;&quot;`.
 */
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun buildArticleHtml(a: Article): String {
    // Direction is decided from the title plus the excerpt, and the `dir` attribute flips the
    // layout, including the blockquote's inline-start border.
    val rtl = isRtlText(a.title + " " + a.excerpt)
    val dir = if (rtl) "rtl" else "ltr"
    // Without an image URL the hero markup is an empty string.
    val heroImg = a.imageUrl?.let { """<img class="hero" src="${esc(it)}" alt="">""" } ?: ""
    // A null author and a blank relative time are dropped, and the reading time is always kept.
    // For example, author "Desk", a blank time and 4 minutes give "Desk • 4 min read".
    val meta = listOfNotNull(
        a.author,
        timeAgo(a.publishedAtMs).takeIf { it.isNotBlank() },
        "${a.readMinutes} min read",
    ).joinToString(" • ")
    val cat = a.category?.let { """<span class="cat">${esc(it)}</span>""" } ?: ""
    // The title and meta are escaped, but contentHtml is inserted as-is so its markup renders. The
    // script copies data-* image sources into src/srcset and removes noscript elements. trimIndent
    // strips the blank first and last lines.
    return """
<!doctype html><html dir="$dir"><head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<style>
@font-face{font-family:Vazirmatn;src:url('fonts/Vazirmatn-Regular.ttf');font-weight:400}
@font-face{font-family:Vazirmatn;src:url('fonts/Vazirmatn-Bold.ttf');font-weight:700}
html,body{margin:0;padding:0;background:#F4F8F8;color:#14282C}
body{font-family:Vazirmatn,sans-serif;font-size:17px;line-height:1.85;-webkit-text-size-adjust:100%}
.hero{display:block;width:100%;height:auto;max-height:340px;object-fit:cover}
.wrap{padding:18px 18px 40px}
.cat{display:inline-block;background:#B9F474;color:#14282C;font-size:12px;font-weight:700;padding:3px 12px;border-radius:999px}
h1{font-size:23px;line-height:1.55;margin:12px 0 6px;font-weight:700;color:#14282C}
.meta{color:#547175;font-size:13px;margin-bottom:18px;border-bottom:1px solid #D3E3E5;padding-bottom:14px}
.content img,.content video,.content iframe,.content figure{max-width:100%!important;height:auto;border-radius:12px}
.content iframe{width:100%;aspect-ratio:16/9;height:auto;border:0}
.content figure{margin:16px 0}
.content figcaption{font-size:13px;color:#547175;text-align:center}
.content a{color:#0C5359}
.content blockquote{margin:16px 0;padding:10px 14px;background:#E3EFF0;border-inline-start:4px solid #8BC34A;border-radius:8px}
.content p{margin:0 0 14px}
.content h2,.content h3{line-height:1.5;color:#0C5359}
.content table{width:100%;border-collapse:collapse;display:block;overflow-x:auto}
.content td,.content th{border:1px solid #D3E3E5;padding:6px}
.content audio{width:100%}
</style></head><body>
$heroImg
<div class="wrap">
$cat
<h1>${esc(a.title)}</h1>
<div class="meta">${esc(meta)}</div>
<div class="content">${a.contentHtml}</div>
</div>
<script>
// Lazy-load plugins sometimes leave the real image in data-* attributes.
document.querySelectorAll('img').forEach(function(i){
  var r=i.getAttribute('data-lazy-src')||i.getAttribute('data-src')||i.getAttribute('data-original');
  if(r){i.src=r;}
  var rs=i.getAttribute('data-lazy-srcset')||i.getAttribute('data-srcset');
  if(rs){i.srcset=rs;}
  i.removeAttribute('loading');
});
document.querySelectorAll('noscript').forEach(function(n){n.remove();});
</script>
</body></html>
""".trimIndent()
}
