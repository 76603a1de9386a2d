/*
 * Single-argument callback that passes a display name straight to the captured view model's
 * transcriptionDeclined method.
 */
package com.evvirio.nimrecord

import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel

        class ShareImportActivityOnCreateClosure1x1x5x1(private val viewModel: ShareImportViewModel) : Function1<String, Unit> {
            override fun invoke(displayName: String) {
                viewModel.transcriptionDeclined(displayName)
            }
        }
