package com.welredor.android.engine.model

/**
 * What the script is told of the session and the user's data; a null field is left out and keeps
 * its last value.
 */
internal data class Environment(
    val session: String? = null,
    val tpd: Map<String, Map<String, Boolean>>? = null,
    val lookalikeJson: Map<String, Map<String, Map<String, Double>>>? = null
)
