// Stand-in for the analytics SDK's MobclickAgent, which is not served here: it logs each event
// and keeps it, in order, instead of sending it.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    val events = mutableListOf<Pair<String, Map<String, String>>>()

    @JvmStatic
    fun onEvent(context: Context, eventId: String) = onEvent(context, eventId, emptyMap())

    @JvmStatic
    fun onEvent(context: Context, eventId: String, map: Map<String, String>) {
        Log.i("MobclickAgent", "onEvent $eventId $map")
        synchronized(events) { events.add(eventId to map) }
    }
}
