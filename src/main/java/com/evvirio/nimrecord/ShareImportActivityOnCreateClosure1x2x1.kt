/*
 * No-argument callback that only calls promptForUnlock on the captured ShareImportActivity.
 */
package com.evvirio.nimrecord

        class ShareImportActivityOnCreateClosure1x2x1(private val activity: ShareImportActivity) : Function0<Unit> {
            override fun invoke() {
                activity.promptForUnlock()
            }
        }
