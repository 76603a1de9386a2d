/*
 * Three-argument callback that relays a display name, an optional language and the don't-ask-again
 * flag, in that order, to the view model's confirmed.
 */
package com.evvirio.nimrecord

import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel

        class ShareImportActivityOnCreateClosure1x1x4x1(private val viewModel: ShareImportViewModel) : Function3<String, String?, Boolean, Unit> {
            override fun invoke(displayName: String, language: String?, dontAskAgain: Boolean) {
                viewModel.confirmed(displayName, language, dontAskAgain)
            }
        }
