/*
 * Value record of one member's user id, phone, role and ACL mask.
 */
package com.fennelor.homecontrol

data class Member(val userId: Long, val phone: String, val role: String, val aclMask: Long)
