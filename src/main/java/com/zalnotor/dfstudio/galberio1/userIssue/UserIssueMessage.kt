/*
 * Holds one message in an issue thread, with published in whole epoch seconds.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

data class UserIssueMessage (
     val docId: String,
     val userId: String,
     val published: Long,
     val content: String,
     val seen: Boolean
)
