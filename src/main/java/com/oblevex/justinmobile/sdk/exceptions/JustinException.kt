package com.oblevex.justinmobile.sdk.exceptions

/** An SDK error identified by its code (e.g. 400 connection, 402 invalid key data). */
class JustinException(val code: Int) : Exception("JustIN error $code")
