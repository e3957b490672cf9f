/*
 * Three connection states a client can report: Offline, Connecting, Connected.
 */
package com.fennelor.homecontrol

enum class ConnStatus { Offline, Connecting, Connected }
