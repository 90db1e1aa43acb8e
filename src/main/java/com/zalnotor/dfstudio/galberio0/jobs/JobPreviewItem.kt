/*
 * Value for one job's position, id, upload type and device file path, where equals and hashCode
 * both use all four fields.
 */
package com.zalnotor.dfstudio.galberio0.jobs

data class JobPreviewItem(
    val jobPosition: Int,
    val jobId: String,
    val uploadType: String,
    val deviceFilePath: String
) {
    // Hash and text form list jobId before jobPosition, unlike the constructor
    override fun hashCode(): Int {
        // Each step multiplies by 31 and then adds the next field, giving ((jobId hash × 31 +
        // jobPosition) × 31 + uploadType hash) × 31 + deviceFilePath hash.
        var result = jobId.hashCode()
        result = result * 31 + jobPosition
        result = result * 31 + uploadType.hashCode()
        return result * 31 + deviceFilePath.hashCode()
    }

    override fun toString(): String =
        "JobPreviewItem(jobId=$jobId, jobPosition=$jobPosition, uploadType=$uploadType, deviceFilePath=$deviceFilePath)"
}
