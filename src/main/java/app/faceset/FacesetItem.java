/*
 * Value object for one faceset row, read by both list adapters: id and name are fixed at
 * construction, while thumbnail URL, the selected, unlocked and usableInJob flags, and extracted
 * count can change. equals and hashCode cover all seven fields, so two items match only when every
 * field does.
 */
package app.faceset;

import kotlin.jvm.internal.Intrinsics;

public final class FacesetItem {
    private final String facesetId;
    private final String facesetName;
    private String thumbUrl;
    private boolean selected;
    private boolean unlocked;
    private boolean usableInJob;
    private int extractedCount;

    public final String getFacesetId() {
        return facesetId;
    }

    public final String getFacesetName() {
        return facesetName;
    }
    public final String getThumbUrl() {
        return thumbUrl;
    }
    public final void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    public final boolean getSelected() {
        return selected;
    }
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
    public final boolean getUnlocked() {
        return unlocked;
    }
    public final void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
    public final boolean getUsableInJob() {
        return usableInJob;
    }
    public final void setUsableInJob(boolean usableInJob) {
        this.usableInJob = usableInJob;
    }

    public final int getExtractedCount() {
        return extractedCount;
    }

    public final void setExtractedCount(int extractedCount) {
        this.extractedCount = extractedCount;
    }

    /**
     * Throws through checkNotNullParameter when id, name or thumbUrl is null; setThumbUrl has no
     * such check, so thumbUrl can later become null, and equals, hashCode and toString all allow
     * that.
     */
    public FacesetItem(String facesetId, String facesetName, String thumbUrl,
                       boolean selected, boolean unlocked, boolean usableInJob, int extractedCount) {
        super();
        Intrinsics.checkNotNullParameter(facesetId, "facesetId");
        Intrinsics.checkNotNullParameter(facesetName, "facesetName");
        Intrinsics.checkNotNullParameter(thumbUrl, "thumb_url");
        this.facesetId = facesetId;
        this.facesetName = facesetName;
        this.thumbUrl = thumbUrl;
        this.selected = selected;
        this.unlocked = unlocked;
        this.usableInJob = usableInJob;
        this.extractedCount = extractedCount;
    }

    // Default-argument constructor: each set bit in mask selects the default for that parameter.
    public FacesetItem(String facesetId, String facesetName, String thumbUrl, boolean selected, boolean unlocked, boolean usableInJob, int extractedCount, int mask) {
        // Bits 1 and 2 are never read, so id and name have no default. Example: mask 120
        // (8+16+32+64) keeps thumbUrl, sets selected, unlocked and usableInJob to false, and sets
        // extractedCount to 0.
        this(facesetId, facesetName, (mask & 4) != 0 ? "" : thumbUrl, (mask & 8) != 0 ? false : selected, (mask & 16) != 0 ? false : unlocked, (mask & 32) != 0 ? false : usableInJob, (mask & 64) != 0 ? 0 : extractedCount);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FacesetItem(facesetId=");
        builder.append(this.facesetId);
        builder.append(", facesetName=");
        builder.append(this.facesetName);
        builder.append(", thumb_url=");
        builder.append(this.thumbUrl);
        builder.append(", selected=");
        builder.append(this.selected);
        builder.append(", unlocked=");
        builder.append(this.unlocked);
        builder.append(", usableInJob=");
        builder.append(this.usableInJob);
        builder.append(", facesetExtractedCount=");
        builder.append(this.extractedCount);
        builder.append(")");
        return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Identity returns true at once; a null or non-FacesetItem argument fails instanceof and
        // returns false.
        if (this != other) {
            if (other instanceof FacesetItem) {
                FacesetItem item = (FacesetItem)other;
                if (Intrinsics.areEqual(this.facesetId, item.facesetId) && Intrinsics.areEqual(this.facesetName, item.facesetName) && Intrinsics.areEqual(this.thumbUrl, item.thumbUrl) && this.selected == item.selected && this.unlocked == item.unlocked && this.usableInJob == item.usableInJob && this.extractedCount == item.extractedCount) {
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
        // Uses the 31-multiplier chain, with null strings as 0 and booleans as 1 or 0. The
        // setter-backed fields take part, so changing one changes the hash, and an item held in a
        // hash set must not be changed while it is there.
        int result = (this.facesetId != null ? this.facesetId.hashCode() : 0) * 31;
        result = (result + (this.facesetName != null ? this.facesetName.hashCode() : 0)) * 31;
        result = (result + (this.thumbUrl != null ? this.thumbUrl.hashCode() : 0)) * 31;
        result = (result + (this.selected ? 1 : 0)) * 31;
        result = (result + (this.unlocked ? 1 : 0)) * 31;
        result = (result + (this.usableInJob ? 1 : 0)) * 31;
        return Integer.hashCode(this.extractedCount) + result;
    }
}
