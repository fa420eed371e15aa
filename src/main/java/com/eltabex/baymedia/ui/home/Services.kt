/*
 * Renders a home-screen section that lists nine fixed service entries as a two-column card grid
 * and opens a modal bottom sheet with the full details of whichever card is tapped.
 * ServicesSection owns the only state, the selected entry: a tap stores it, which brings
 * ServiceSheet into the composition, and dismissing sets it back to null, which removes the sheet.
 * The sheet shows the entry's icon, title, tagline, description and included items. Its buttons
 * leave the app through the email, dial and openUrl helpers, each given the current Context. The
 * order of PJ_SERVICES fixes the grid order, which fills left to right and then top to bottom.
 */
package com.eltabex.baymedia.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Web
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.ui.components.BMCard
import com.eltabex.baymedia.ui.components.IconTile
import com.eltabex.baymedia.ui.components.PrimaryButton
import com.eltabex.baymedia.ui.components.SecondaryButton
import com.eltabex.baymedia.ui.components.SectionHeader
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.dial
import com.eltabex.baymedia.util.email
import com.eltabex.baymedia.util.openUrl

/* ---------- Services content ---------- */

val PJ_SERVICES: List<PjService> = listOf(
    PjService(
        title = "Business Directory",
        tagline = "Get listed on Cedar Square",
        description = "Put your business in front of the Persian-speaking community of the Bay Area. " +
            "A verified listing on the Cedar Square directory makes you easy to find, call and visit — " +
            "on the web and inside this app.",
        includes = listOf(
            "Verified business listing with photos",
            "Phone, address, map & website links",
            "Category placement and search visibility",
            "Featured / sponsored placement options"
        ),
        url = "https://silverkite.example/business-directory/",
        icon = Icons.Outlined.Storefront
    ),
    PjService(
        title = "Social Media Management & Marketing",
        tagline = "Grow and engage your audience",
        description = "We plan, create and publish content for your social channels and manage your " +
            "community, so your brand stays active, consistent and growing while you focus on running " +
            "your business.",
        includes = listOf(
            "Content strategy and monthly calendar",
            "Post & story design and copywriting",
            "Community management and replies",
            "Monthly performance reports"
        ),
        url = "https://silverkite.example/social-media-marketing/",
        icon = Icons.Outlined.ThumbUp
    ),
    PjService(
        title = "Magazine & Advertising",
        tagline = "Print and digital ads in Silver Kite",
        description = "Advertise in Silver Kite Magazine and across our media network — print, website, " +
            "radio and TV — to reach a loyal Persian-speaking readership in Northern California and beyond.",
        includes = listOf(
            "Print ads in Silver Kite Magazine",
            "Website banners and sponsored articles",
            "Silver Kite FM & Silver Kite TV spots",
            "Bundled multi-channel campaigns"
        ),
        url = "https://silverkite.example/magazine-advertising/",
        icon = Icons.AutoMirrored.Outlined.MenuBook
    ),
    PjService(
        title = "Graphic Design & Visual Identity",
        tagline = "Logos, branding and print design",
        description = "From a new logo to a complete brand identity, our designers create visuals that " +
            "make your business memorable — ready for print, web and social media.",
        includes = listOf(
            "Logo and brand identity design",
            "Business cards, flyers, menus & brochures",
            "Social media templates",
            "Packaging and signage design"
        ),
        url = "https://silverkite.example/graphic-design-2/",
        icon = Icons.Outlined.Brush
    ),
    PjService(
        title = "Website Design & Development",
        tagline = "Modern, fast, mobile-friendly sites",
        description = "We design and build professional websites and online stores that look great on " +
            "every device, load fast and help customers find and contact you — in English, Persian or both.",
        includes = listOf(
            "Custom WordPress websites",
            "Online stores and booking systems",
            "Bilingual (English / Persian) sites",
            "SEO-ready structure and Google setup"
        ),
        url = "https://silverkite.example/web-design-development/",
        icon = Icons.Outlined.Web
    ),
    PjService(
        title = "Website Support & Maintenance",
        tagline = "Keep your site secure and up to date",
        description = "Let us take care of updates, backups, security and small changes, so your website " +
            "keeps running smoothly and safely without you having to worry about it.",
        includes = listOf(
            "Plugin, theme and core updates",
            "Regular backups and security monitoring",
            "Speed optimisation",
            "Content edits and technical support"
        ),
        url = "https://silverkite.example/web-support-maintenance/",
        icon = Icons.Outlined.Build
    ),
    PjService(
        title = "Commercial Video Production",
        tagline = "Promo videos, reels and TV commercials",
        description = "Our production team creates commercials, promotional videos and social media reels " +
            "that tell your story — from script and filming to editing and broadcast on Silver Kite TV.",
        includes = listOf(
            "TV commercials and promo videos",
            "Instagram reels and short-form video",
            "Interviews and event coverage",
            "Editing, motion graphics and subtitles"
        ),
        url = "https://silverkite.example/video-production/",
        icon = Icons.Outlined.Videocam
    ),
    PjService(
        title = "Instagram & Facebook Advertising",
        tagline = "Targeted paid campaigns on Meta",
        description = "We set up and manage paid campaigns on Instagram and Facebook that reach the right " +
            "local audience, with clear budgets, creative ads and measurable results.",
        includes = listOf(
            "Audience targeting and campaign setup",
            "Ad creative design and copy",
            "Budget management and A/B testing",
            "Results tracking and reporting"
        ),
        url = "https://silverkite.example/digital-advertising/",
        icon = Icons.Outlined.Campaign
    ),
    PjService(
        title = "Ticketing & Event Management",
        tagline = "Sell tickets and run great events",
        description = "From concerts to community gatherings, we help you promote your event, sell tickets " +
            "online and manage everything on the day — backed by our media network for maximum reach.",
        includes = listOf(
            "Online ticket sales and check-in",
            "Event promotion across our media",
            "Planning and on-site coordination",
            "Sponsorship and partner packages"
        ),
        url = "https://silverkite.example/ticketing-events/",
        icon = Icons.Outlined.ConfirmationNumber
    )
)

/** Services section: 2-column card grid that opens a details sheet. */
@Composable
fun ServicesSection(modifier: Modifier = Modifier) {
    // Holds the tapped entry, or null when no sheet is shown. Because it uses remember and not
    // rememberSaveable, it survives recomposition but is reset to null if the composition is
    // recreated.
    var selected by remember { mutableStateOf<PjService?>(null) }
    Column(modifier) {
        // The header and the muted intro line come before the grid, so they stay at the top
        // whatever the number of entries.
        SectionHeader("Our Services", Icons.Outlined.WorkOutline)
        Text(
            "Media, marketing and digital services from the Kite Studio team.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = BM.Muted, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        // chunked(2) splits the list into rows of at most two entries. With nine entries this
        // gives four full rows and a fifth row holding only the last entry, which the check
        // further down handles.
        PJ_SERVICES.chunked(2).forEach { rowItems ->
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each card takes weight(1f), so two cards split the row width equally after the
                // 12dp gap. The 132dp minimum height keeps cards with short text from looking
                // smaller, and longer text can still make a card taller. Since the row aligns to
                // the top, cards of different heights line up along their top edges.
                rowItems.forEach { service ->
                    BMCard(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 132.dp),
                        onClick = { selected = service }
                    ) {
                        // Every card uses the same inner padding, icon size and spacing, so only
                        // the title and tagline length change how tall a card is.
                        Column(Modifier.padding(14.dp)) {
                            IconTile(service.icon, size = 40.dp, background = BM.LimeTint)
                            Spacer(Modifier.height(10.dp))
                            // maxLines = 2 lets a long title such as the social media management
                            // one wrap once, and anything past the second line is cut off.
                            Text(service.title, color = BM.Ink, maxLines = 2, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(2.dp))
                            // The tagline also stops at two lines, so no card can grow past
                            // roughly four lines of text plus the icon.
                            Text(service.tagline, color = BM.Muted, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Weight is shared only among weighted children in the row, so a lone card would
                // fill the full width. This weighted spacer takes the other half, which keeps the
                // last card, here the ninth entry, as wide as the cards above it.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }

    // The sheet is called outside the Column, so it is not part of the grid layout. It is composed
    // only while a service is selected, and its dismiss callback clears the selection so the sheet
    // drops out on the next recomposition.
    selected?.let { service -> ServiceSheet(service, onDismiss = { selected = null }) }
}

/** Bottom sheet with full service details + quick actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServiceSheet(service: PjService, onDismiss: () -> Unit) {
    // The Context is read during composition and captured by the button lambdas below, which run
    // later when the user taps.
    val context = LocalContext.current
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded position first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // onDismissRequest runs when the user taps the scrim, swipes the sheet down or presses back.
    // The sheet does not close itself; it closes because the parent clears its selection.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BM.Surface
    ) {
        // verticalScroll lets long descriptions and item lists scroll inside the sheet.
        // navigationBarsPadding is applied last, inside the 20dp side and 16dp bottom padding, so
        // the final line stays above the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(service.icon, size = 52.dp, background = BM.LimeTint)
                Spacer(Modifier.width(14.dp))
                // The text column takes whatever width is left after the 52dp icon tile and the
                // 14dp spacer, so a long title wraps here instead of pushing past the edge of the
                // sheet.
                Column(Modifier.weight(1f)) {
                    Text(service.title, color = BM.Primary, style = MaterialTheme.typography.titleLarge)
                    Text(service.tagline, color = BM.Muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(service.description, color = BM.Ink, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(14.dp))
            Text("What's included", color = BM.Ink, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            // Each entry in includes becomes one check-marked row, in list order. If the list is
            // empty, the heading still shows with nothing under it.
            service.includes.forEach { item ->
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                    // The null contentDescription marks the check icon as decorative, so
                    // accessibility services read only the item text next to it.
                    Icon(
                        Icons.Outlined.CheckCircle, null,
                        modifier = Modifier.size(18.dp), tint = BM.Lime
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(item, color = BM.Ink, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The extra gap separates the descriptive part of the sheet from the contact actions
            // below.
            Spacer(Modifier.height(20.dp))
            Text("Send a request", color = BM.Ink, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Both buttons use weight(1f), so they share the row equally with a 10dp gap and a
            // fixed 48dp height.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PrimaryButton(
                    text = "Email Us",
                    modifier = Modifier.weight(1f),
                    icon = Icons.Outlined.Email,
                    height = 48.dp,
                    onClick = {
                        val body = buildString {
                            // The body is built only when the button is tapped, using a greeting,
                            // the service title in quotes, empty labelled fields for the user to
                            // fill in, and a closing line. For the website design entry, the
                            // subject passed below is "Service Request: Website Design &
                            // Development".
                            append("Hello Kite Studio team,\n\n")
                            append("I'm interested in your \"${service.title}\" service.\n\n")
                            // Each label is followed by a newline, so the user's mail app shows it
                            // as its own line with space for an answer.
                            append("Name:\nBusiness:\nPhone:\nDetails of my request:\n\n")
                            append("Thank you!")
                        }
                        email(context, "info@silverkite.example", subject = "Service Request: ${service.title}", body = body)
                    }
                )
                // Passes the fixed contact number and the captured Context to the dial helper.
                // Unlike the email action, it does not depend on which service is open.
                SecondaryButton(
                    text = "Call",
                    modifier = Modifier.weight(1f),
                    icon = Icons.Outlined.Call,
                    height = 48.dp,
                    onClick = { dial(context, "+15555550100") }
                )
            }
            // Only a small gap is used here, because the TextButton below has its own internal
            // padding.
            Spacer(Modifier.height(4.dp))
            // Opens the url of the selected entry, so each service links to its own page instead
            // of a shared one.
            TextButton(
                onClick = { openUrl(context, service.url) },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { Text("Learn more on the website", color = BM.Primary) }
            // Shows the same address and number that the two action buttons use, as plain centered
            // text under the link.
            Text(
                "info@silverkite.example  •  +1 (555) 555-0100",
                color = BM.Muted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }
    }
}
