package co.ab180.airbridge.internal.model.request

import com.google.gson.JsonElement

/** The kept log entries of one level, sent together. */
internal data class LogBatch(val time: Long, val logs: List<JsonElement>)
