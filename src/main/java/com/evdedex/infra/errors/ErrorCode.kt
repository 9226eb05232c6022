package com.evdedex.infra.errors

enum class ErrorCode {
  ERR_0000016E,
  ERR_0000016F
}
