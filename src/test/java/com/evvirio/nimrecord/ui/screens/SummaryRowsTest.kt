package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.summary.SummaryModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The summary model's download waits for its requirements to be read, until the user says not to ask again. */
@RunWith(RobolectricTestRunner::class)
class SummaryRowsTest {
    @get:Rule val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun downloadAsksForTheRequirementsFirst() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val downloads = mutableListOf<SummaryModel>()
        rule.setContent { SummaryRows(0, { downloads += it }, {}, {}, { _, _ -> }, {}) }

        rule.onNodeWithText(context.getString(R.string.summary_model_download)).performClick()
        assertEquals(emptyList<SummaryModel>(), downloads)
        rule.onNodeWithText(context.getString(R.string.summary_requirements_dont_ask)).performClick()
        rule.onNodeWithText(context.getString(R.string.general_continue)).performClick()

        assertEquals(listOf(SummaryModel.DEFAULT), downloads)
        assertFalse(AppPreferences(context).summaryConfirmRequirements)
    }
}
