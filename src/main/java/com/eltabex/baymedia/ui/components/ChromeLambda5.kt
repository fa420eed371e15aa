package com.eltabex.baymedia.ui.components

import androidx.compose.runtime.Composer

/**
 * Holds every argument so chromeLambdaBody can be re-run with the same values; each call supplies
 * only the composer and force flag.
 */
class ChromeLambda5(
    private val enabled: Boolean,
    private val selected: Boolean,
    private val index: Int,
    private val onClick: () -> Unit,
    private val value: Long,
    private val changed: Int,
    private val flags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, forceChanged: Int) {
        chromeLambdaBody(
            enabled = enabled,
            selected = selected,
            index = index,
            onClick = onClick,
            value = value,
            changed = changed,
            flags = flags,
            composer = composer,
            forceRecomposeChanged = forceChanged,
        )
    }
}
