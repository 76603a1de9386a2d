package com.evvirio.nimrecord

import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel

        class ShareImportActivityOnCreateClosure1x1x3x1(private val viewModel: ShareImportViewModel) :
                Function3<String, String, String?, Unit> {
            override fun invoke(p1: String, p2: String, p3: String?) {
                viewModel.languageChosen(p1, p2, p3)
            }
        }
