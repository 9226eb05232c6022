package com.evdedex.infra.model

/**
 * The welcome message of an engagement window, with how often it shows and its quick replies.
 */
class LPWelcomeMessage(val text: String) {

  enum class MessageFrequency {
    FIRST_TIME_CONVERSATION,
    EVERY_CONVERSATION
  }

  var messageFrequency = MessageFrequency.FIRST_TIME_CONVERSATION
  var messageOptions: List<MessageOption> = emptyList()
}
