/*
 * Shows a live channel inside the app: a WebView player at the top, callbacks for sharing, opening
 * the stream page outside the app and going full screen handed to TvDetailsActions, then up to
 * five latest article titles. The caller owns the full-screen flag, and TvScreen only asks to
 * change it through onToggleFullscreen, so the exit button and the back gesture both route through
 * the same callback. In full screen only the player and its exit button are composed, so the news
 * request runs only in the normal layout. A tapped title passes its article id up through
 * onOpenArticle.
 */
package com.eltabex.baymedia.ui.tv

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.data.NewsRepository
import com.eltabex.baymedia.ui.components.ContentText
import com.eltabex.baymedia.ui.components.SectionHeader
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.openUrl
import com.eltabex.baymedia.util.shareText

/** The live channel's page, played in the player area. */
const val TV_STREAM_URL = "https://tv.example/live/"

/** Live TV: the player, the channel's details and actions, then the latest news. Full screen shows the player alone. */
@Composable
fun TvScreen(fullscreen: Boolean, onToggleFullscreen: (Boolean) -> Unit, onOpenArticle: (Int) -> Unit) {
    // Read during composition so that the share and open-web lambdas, which run later on a click,
    // have a Context for starting intents.
    val context = LocalContext.current
    // Enabled only in full screen, where back leaves full screen; in the normal layout back falls
    // through to the next handler.
    BackHandler(enabled = fullscreen) { onToggleFullscreen(false) }
    if (fullscreen) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            TvPlayer(Modifier.fillMaxSize())
            IconButton(onClick = { onToggleFullscreen(false) }, Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Filled.FullscreenExit, "Exit full screen", tint = Color.White)
            }
        }
        // The two TvPlayer calls sit at different places in the composition, so switching modes
        // destroys one WebView and builds another that loads the stream again. Leaving the normal
        // layout also drops the news state, and coming back fetches it anew.
        return
    }
    val news by produceState(emptyList<Article>()) {
        // Any failure becomes an empty list, so a failed request simply hides the news section and
        // shows no error.
        value = runCatching { NewsRepository.posts(1, perPage = 5).items }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TvPlayer(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black))
        TvDetailsActions(
            onShare = { shareText(context, "Harbor Light Channel", "Watch Harbor Light Channel live\n$TV_STREAM_URL") },
            onOpenWeb = { openUrl(context, TV_STREAM_URL) },
            onFullscreen = { onToggleFullscreen(true) },
        )
        if (news.isNotEmpty()) SectionHeader("Latest news")
        news.forEach { a ->
            ContentText(
                a.title,
                Modifier.fillMaxWidth().clickable { onOpenArticle(a.id) }.padding(horizontal = 16.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
            )
        }
    }
}

/**
 * The factory runs once per view, so the settings and loadUrl are not repeated on recomposition,
 * and onRelease destroys the WebView when it leaves the composition.
 */
@Composable
private fun TvPlayer(modifier: Modifier) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                webChromeClient = WebChromeClient()
                loadUrl(TV_STREAM_URL)
            }
        },
        onRelease = { it.destroy() },
    )
}

@Composable
fun TvAction(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier, shape = RoundedCornerShape(12.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(18.dp), tint = BM.Primary)
            Text(label, color = BM.Primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}
