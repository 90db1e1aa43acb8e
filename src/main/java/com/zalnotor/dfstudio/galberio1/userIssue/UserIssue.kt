/*
 * An immutable record of one issue; as a data class it is compared and copied field by field.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

data class UserIssue(
    val docId: String,
    val published: Long,
    val category: Int,
    val content: String,
    val solved: Boolean
)
