package com.galtator.assistant.eventbus

/**
 * Posted once wireless debugging pairing has succeeded.
 */
class WDPairSuccessEvent
