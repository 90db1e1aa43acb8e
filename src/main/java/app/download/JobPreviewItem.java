/*
 * Immutable value object for one job result row. equals and hashCode use all four fields and
 * accept null strings, so two items built from the same values compare and hash alike.
 */
package app.download;

import java.util.Objects;

public final class JobPreviewItem {
    public final String jobId;
    public final int jobPosition;
    public final String uploadType;
    public final String deviceFilePath;

    public JobPreviewItem(String jobId, int jobPosition, String uploadType, String deviceFilePath) {
        super();
        this.jobId = jobId;
        this.jobPosition = jobPosition;
        this.uploadType = uploadType;
        this.deviceFilePath = deviceFilePath;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference returns true at once; any object that is not a JobPreviewItem, null
        // included, is unequal.
        if (this != o) {
            if (o instanceof JobPreviewItem) {
                JobPreviewItem other = (JobPreviewItem) o;
                if (Objects.equals(this.jobId, other.jobId) && this.jobPosition == other.jobPosition && Objects.equals(this.uploadType, other.uploadType) && Objects.equals(this.deviceFilePath, other.deviceFilePath)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String jobId = this.jobId;
        // The fields are chained with a multiplier of 31, and a null string hashes to 0. For
        // example, all strings null with jobPosition 1 gives ((0 * 31 + 1) * 31 + 0) * 31 + 0 =
        // 961.
        int hash = (jobId != null ? jobId.hashCode() : 0) * 31;
        hash = (hash + this.jobPosition) * 31;
        String uploadType = this.uploadType;
        hash = (hash + (uploadType != null ? uploadType.hashCode() : 0)) * 31;
        String deviceFilePath = this.deviceFilePath;
        return hash + (deviceFilePath != null ? deviceFilePath.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JobPreviewItem(jobId=");
        builder.append(this.jobId);
        builder.append(", jobPosition=");
        builder.append(this.jobPosition);
        builder.append(", uploadType=");
        builder.append(this.uploadType);
        builder.append(", deviceFilePath=");
        builder.append(this.deviceFilePath);
        builder.append(")");
        return builder.toString();
    }
}
