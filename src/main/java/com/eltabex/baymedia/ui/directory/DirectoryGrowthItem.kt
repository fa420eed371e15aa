/*
 * Draws a card that invites businesses to ask for a directory listing. The card is a clipped box
 * with a three-color linear gradient, holding a pill label, a headline, a subtitle and a button.
 * When the button is clicked, it passes a prefilled request to the email helper. The class keeps
 * the Context it was built with so the click handler can hand it to email later. Callers invoke
 * the instance itself as a composable, which also emits a 16 dp spacer ahead of the card.
 */
package com.eltabex.baymedia.ui.directory

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AddBusiness
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.ui.components.Pill
import com.eltabex.baymedia.ui.components.PrimaryButton
import com.eltabex.baymedia.ui.components.cardShape
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.email

class DirectoryGrowthItem(
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // The spacer sits outside the gradient box, so the gap above the card stays untinted.
        Spacer(Modifier.height(16.dp))
        // Modifier order matters here. The first 16 dp horizontal padding comes before clip and
        // background, so that margin stays transparent. The last 20 dp padding comes after them,
        // so it insets the content inside the gradient.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(cardShape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            BM.Primary,
                            Color(0xFF2C7A6C),
                            BM.Lime.copy(alpha = 0.85f),
                        )
                    )
                )
                .padding(20.dp),
        ) {
            Column {
                Pill(
                    text = "COMMUNITY GROWTH",
                    fill = BM.LimeContainer,
                    fg = BM.Ink,
                    icon = Icons.AutoMirrored.Outlined.TrendingUp,
                )
                Spacer(Modifier.height(10.dp))
                Text("Grow with Maple Commons", style = MaterialTheme.typography.titleLarge, color = Color.White)
                Text(
                    "Reach Persian-speaking Bay Area listeners, viewers and readers every month.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.85f)
                )
                Spacer(Modifier.height(14.dp))
                // The lambda runs only on a tap, and it reads the stored context at that moment
                // rather than during composition.
                PrimaryButton("Add Listing", icon = Icons.Outlined.AddBusiness, containerColor = Color.White, contentColor = BM.Primary) {
                    // The body is a blank form with a heading per line, so the sender only has to
                    // fill in each field.
                    email(context,
                        address = "info@media.example",
                        subject = "Request to Add My Business to the Business Directory",
                        body = "Hello Sample Media team,\n\nPlease add my business to the Maple Commons business directory.\n\nBusiness name:\nCategory:\nAddress:\nPhone:\nWebsite / Instagram:\nShort description:\n\nThank you!"
                    )
                }
            }
        }
    }
}
