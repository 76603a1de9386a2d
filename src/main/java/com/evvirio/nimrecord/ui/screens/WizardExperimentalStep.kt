/*
 * Lays out the experimental-features wizard step as a column with 12dp spacing, holding a single
 * card that has no content.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.evvirio.nimrecord.ui.common.CvCard

/**
 * 实验性功能配置步骤。
 */
@Composable
fun ExperimentalStep() {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CvCard {
        }
    }
}
