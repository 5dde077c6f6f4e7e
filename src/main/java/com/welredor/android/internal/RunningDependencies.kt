package com.welredor.android.internal

/**
 * What exists once the SDK runs.
 */
internal class RunningDependencies(val triggersProviderImpl: TriggersProviderImpl)
