/*
 * Value type for one announcement: the document id, its text and its publish time. Equality and
 * hashing use all three fields.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

class Announcement {
    val docId: String
    val content: String
    /**
     * Seconds since the epoch; MessageListAdapter multiplies this by 1000 before building a Date.
     */
    val published: Long

    constructor(docId: String, content: String, published: Long) {
        this.docId = docId
        this.published = published
        this.content = content
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Announcement) {
            return false
        }
        if (docId != other.docId) {
            return false
        }
        if (published != other.published) {
            return false
        }
        if (content != other.content) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal announcements always produce the same hash.
        var result = docId.hashCode()
        result = 31 * result + published.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    override fun toString(): String {
        return "Announcement(docId=$docId, published=$published, content=$content)"
    }
}
