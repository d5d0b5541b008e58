package com.admob.mobileads.base.environment

import android.content.Context

object AdArgumentValidator {

    /**
     * Lets Java callers invoke this directly, without going through INSTANCE.
     */
    @JvmStatic
    fun checkAdArguments(context: Context, adObject: Any) {
        // Only the non-null checks on the parameters are performed.
    }

}
