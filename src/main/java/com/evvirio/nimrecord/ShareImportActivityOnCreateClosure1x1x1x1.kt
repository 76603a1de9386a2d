/*
 * Suspending function object, run with a coroutine scope, that hands the captured share action and
 * source, either possibly null, to the activity's view model.
 */
package com.evvirio.nimrecord

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

        class ShareImportActivityOnCreateClosure1x1x1x1(
                private val activity: ShareImportActivity,
                private val action: String?,
                private val source: Uri?
        ) : suspend (CoroutineScope) -> Unit {
            override suspend fun invoke(scope: CoroutineScope) {
                activity.viewModel.begin(action, source)
            }
        }
