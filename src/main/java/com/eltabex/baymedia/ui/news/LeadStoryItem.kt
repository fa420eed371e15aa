/*
 * Renders the top of a news list for one lead article: a compact "LATEST" banner row, a "Lead
 * Story" header and a full lead story card. The class holds the article and a callback, and the
 * LatestNews extension emits these pieces in order inside a lazy list item. The banner row and the
 * card both pass the article's id to the same callback, so either one opens the same article.
 */
package com.eltabex.baymedia.ui.news

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.ui.components.ContentText
import com.eltabex.baymedia.ui.components.LeadStoryCard
import com.eltabex.baymedia.ui.components.Pill
import com.eltabex.baymedia.ui.theme.BM

/**
 * Both values are fixed at construction, so showing a different lead article needs a new instance.
 */
class LeadStoryItem(
    private val onOpenArticle: (Int) -> Unit,
    private val lead: Article
) {
    @Composable
    fun LazyItemScope.LatestNews() {
        // Modifier order matters here. The outer 16dp padding comes before clip, background and
        // clickable, so the side margins stay unfilled and do not react to taps. The clip comes
        // before background and clickable, so both the fill and the click ripple get rounded
        // corners. The 8dp padding comes last, so it sits inside the tappable area.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(BM.Surface)
                .clickable { onOpenArticle(lead.id) }
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Pill("LATEST", fill = BM.LimeContainer, fg = BM.Ink)
            Spacer(Modifier.width(10.dp))
            // The title has weight 1f and maxLines = 1, so it takes whatever width the pill and
            // arrow leave over. This keeps the arrow pinned at the end even when the title is
            // long.
            ContentText(
                lead.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1
            )
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = BM.Muted)
        }
        Spacer(Modifier.height(16.dp))
        // Lead Story header
        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "● Lead Story",
                color = BM.LimeText,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f)
            )
            // This label has no weight, so it keeps its natural width and sits after the weighted
            // header text.
            Text("TOP EDITORIAL", color = BM.Muted, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(8.dp))
        LeadStoryCard(lead, onClick = { onOpenArticle(lead.id) }, modifier = Modifier.padding(horizontal = 16.dp))

        // The trailing spacer separates this block from the list content that follows it.
        Spacer(Modifier.height(20.dp))

    }
}
