package com.oblevex.justinmobile.sdk.common

/** Marks a class that tests may subclass or mock. */
@Target(AnnotationTarget.CLASS)
annotation class OpenForTesting

enum class UnlockingMode(val type: Int) {
    OFFICE_MODE(1)
}

/** What a flow asks the app for when it needs a digital key. */
class DigitalKeyRetrieveParams
