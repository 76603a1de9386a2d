/*
 * Callback object that forwards each chosen ImportedRecording.Kind to the captured
 * ShareImportViewModel's choose method, holding no state beyond that view model.
 */
package com.evvirio.nimrecord

import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel

        class ShareImportActivityOnCreateClosure1x1x2x1(private val viewModel: ShareImportViewModel) : Function1<ImportedRecording.Kind, Unit> {
            override fun invoke(kind: ImportedRecording.Kind) {
                viewModel.choose(kind)
            }
        }
