package com.evvirio.nimrecord

import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel

        class ShareImportActivityOnCreateClosure1x1x4x1(private val viewModel: ShareImportViewModel) : Function3<String, String?, Boolean, Unit> {
            override fun invoke(p1: String, p2: String?, p3: Boolean) {
                viewModel.confirmed(p1, p2, p3)
            }
        }
