/*
 * Immutable record of one skill's identity, text, provider and connection flag.
 */
package com.fennelor.homecontrol

data class Skill(
    val id: String,
    val name: String,
    val description: String,
    val provider: String,
    val connected: Boolean,
)
