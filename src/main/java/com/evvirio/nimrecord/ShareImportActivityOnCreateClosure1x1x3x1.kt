/*
 * Three-argument callback that passes a display name, model id and optional language, unchanged
 * and in that order, to the view model's languageChosen.
 */
package com.evvirio.nimrecord

import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel

        class ShareImportActivityOnCreateClosure1x1x3x1(private val viewModel: ShareImportViewModel) :
                Function3<String, String, String?, Unit> {
            override fun invoke(displayName: String, modelId: String, language: String?) {
                viewModel.languageChosen(displayName, modelId, language)
            }
        }
