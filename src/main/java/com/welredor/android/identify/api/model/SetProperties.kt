package com.welredor.android.identify.api.model

/**
 * Property values travel as strings only.
 */
internal data class SetPropertiesBody(val properties: Map<String, String>)

/**
 * All the properties the API now holds for the user.
 */
internal data class SetPropertiesResponse(val properties: Map<String, String>)
