package com.evdedex.infra.log

import android.util.Log
import com.evdedex.infra.errors.ErrorCode

object LPLog {

  fun d(tag: String, message: String) {
    Log.d(tag, message)
  }

  fun e(tag: String, errCode: ErrorCode, message: String, throwable: Throwable? = null) {
    Log.e(tag, "$errCode: $message", throwable)
  }
}
