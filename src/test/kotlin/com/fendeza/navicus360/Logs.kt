package com.fendeza.navicus360

import org.robolectric.shadows.ShadowLog

/** Waits up to fifteen seconds for a log line of the tag that holds the text, as background threads write them. */
fun awaitLog(tag: String, text: String): Boolean {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        if (ShadowLog.getLogsForTag(tag).toList().any { text in it.msg }) return true
        Thread.sleep(50)
    }
    return false
}
