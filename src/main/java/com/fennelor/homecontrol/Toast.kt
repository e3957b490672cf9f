package com.fennelor.homecontrol

/** A short message shown over the app; errors are drawn in the error colour. */
data class Toast(val text: String, val isError: Boolean = false)
