/*
 * Provides card-style building blocks: a bordered card, icon tiles, pills and badges, a star
 * rating line, a network image, section headers and the lead-story card. LeadStoryCard composes
 * most of the others: RemoteImage for the picture, Pill for the category and ContentText for the
 * title and excerpt. RemoteImage fetches and decodes its bitmap itself on the IO dispatcher and
 * keeps it only while it stays composed.
 */
package com.eltabex.baymedia.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.timeAgo
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One shape shared by every BMCard.
 */
val cardShape = RoundedCornerShape(16.dp)

@Composable
fun BMCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val colors = CardDefaults.cardColors(containerColor = BM.Surface, contentColor = BM.Ink)
    val border = BorderStroke(1.dp, BM.Outline)
    // Only the onClick overload of Card is clickable, so cards without a handler get no ripple or
    // click semantics.
    if (onClick != null) Card(onClick, modifier, shape = cardShape, colors = colors, border = border) { content() }
    else Card(modifier, shape = cardShape, colors = colors, border = border) { content() }
}

@Composable
fun IconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    background: Color = BM.PrimaryTint,
    tint: Color = BM.Primary,
) {
    // Corners and icon scale with size: at the default 44.dp the corner radius is 11.dp and the
    // icon is 22.dp.
    Box(modifier.size(size).clip(RoundedCornerShape(size / 4)).background(background), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size / 2), tint = tint)
    }
}

@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    fill: Color = BM.PrimaryTint,
    fg: Color = BM.Ink,
    border: Color? = null,
    icon: ImageVector? = null,
    textStyle: TextStyle = MaterialTheme.typography.labelSmall,
) {
    // clip comes before background so the fill is round. The optional border is added through
    // then, so no border modifier exists when none is asked for.
    Row(
        modifier
            .clip(CircleShape)
            .background(fill)
            .then(if (border != null) Modifier.border(1.dp, border, CircleShape) else Modifier)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(12.dp), tint = fg)
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = fg, style = textStyle, maxLines = 1)
    }
}

@Composable
fun LiveBadge(modifier: Modifier = Modifier, text: String = "LIVE") =
    Pill("● $text", modifier, fill = BM.Live, fg = Color.White)

@Composable
fun RatingLine(rating: Double?, reviews: Int?) {
    // No rating means no line at all; the review count is never shown on its own.
    if (rating == null) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = BM.Star)
        Spacer(Modifier.width(4.dp))
        // Locale.US keeps a dot as the decimal separator on any device; 4.56 shows as "4.6".
        Text(String.format(java.util.Locale.US, "%.1f", rating), color = BM.Ink, style = MaterialTheme.typography.labelLarge)
        if (reviews != null) {
            Spacer(Modifier.width(4.dp))
            Text("($reviews reviews)", color = BM.Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Loads the image at [url] once per URL; the tinted box (with [placeholder]) shows until then, or for good on failure. */
@Composable
fun RemoteImage(url: String?, modifier: Modifier = Modifier, placeholder: ImageVector? = null) {
    // Keyed on url, so a new URL restarts the load. The state itself is not reset, so the previous
    // picture stays until the new load ends. A null URL, a failed fetch and bytes BitmapFactory
    // cannot decode all end as null.
    val image by produceState<ImageBitmap?>(null, url) {
        value = url?.let {
            withContext(Dispatchers.IO) {
                runCatching { URL(it).openStream().use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
            }
        }
    }
    Box(modifier.background(BM.PrimaryTint), contentAlignment = Alignment.Center) {
        val img = image
        // The image fills the box and is cropped. While it is null the box's background shows,
        // with the placeholder icon only if one was given.
        if (img != null) Image(img, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else if (placeholder != null) Icon(placeholder, null, Modifier.size(40.dp), tint = BM.Muted)
    }
}

@Composable
fun SectionHeader(title: String, icon: ImageVector? = null) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = BM.Primary)
            Spacer(Modifier.width(8.dp))
        }
        Text(title, color = BM.Ink, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun LeadStoryCard(article: Article, onClick: () -> Unit, modifier: Modifier = Modifier) {
    BMCard(modifier.fillMaxWidth(), onClick) {
        Column {
            // The 16:9 box is reserved before the image arrives, so the card keeps its height when
            // the image loads.
            RemoteImage(article.imageUrl, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            Column(Modifier.padding(14.dp)) {
                // The category pill shows only for a non-null category; the spacer after it stays
                // either way.
                article.category?.let { Pill(it, fill = BM.LimeContainer) }
                Spacer(Modifier.height(8.dp))
                ContentText(article.title, style = MaterialTheme.typography.titleLarge, maxLines = 3)
                if (article.excerpt.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    ContentText(article.excerpt, style = MaterialTheme.typography.bodyMedium, color = BM.Muted, maxLines = 3)
                }
                // The time line is left out whenever timeAgo answers blank.
                val ago = timeAgo(article.publishedAtMs)
                if (ago.isNotBlank()) Text(ago, color = BM.Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
