package com.welredor.android.lookalike.api.model

/**
 * Lookalike models, each an id with its segment weights.
 */
internal data class LookalikeData(val models: List<Model>) {
    data class Model(val id: String, val weights: Map<String, Double>)
}
