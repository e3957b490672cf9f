/*
 * Lists the app's five top-level screens as enum constants.
 */
package com.fennelor.homecontrol

enum class Screen { Auth, Otp, Home, Add, Members }
