package com.galtator.assistant.eventbus

/**
 * The pair code typed into the notification's inline reply.
 */
class PairCodeInputConfirmEvent(val pairCode: String)
