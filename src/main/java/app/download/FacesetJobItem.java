/*
 * Maps one Firestore faceset-job document to a plain Java object and back. Each public field
 * carries a PropertyName annotation that ties it to a document key. The public no-argument
 * constructor, which Firestore's object mapping needs, builds an all-default instance. The class
 * also provides value-based equals, hashCode and toString over all ten fields.
 */
package app.download;

import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class FacesetJobItem {
    /**
     * The fields are public and mutable. Changing one after the item is placed in a hash-based
     * collection changes its hashCode and can make it unfindable there.
     */
    @PropertyName("facesetExtracted")

    public boolean facesetExtracted;
    @PropertyName("facesetExtractedCount")

    public int facesetExtractedCount;
    @PropertyName("facesetId")

    public String facesetId;
    @PropertyName("facesetIndex")

    public int facesetIndex;
    @PropertyName("facesetName")

    public String facesetName;
    /**
     * These lists are kept by reference, not copied, so later changes to a list passed in show up
     * in this item.
     */
    @PropertyName("facesetPostExtractedImageList")

    public ArrayList<String> facesetPostExtractedImageList;
    @PropertyName("facesetPreExtractedImageList")

    public ArrayList<String> facesetPreExtractedImageList;
    @PropertyName("facesetSourceCount")

    public int facesetSourceCount;
    @PropertyName("facesetSubmitted")

    public boolean facesetSubmitted;
    @PropertyName("facesetUses")

    public int facesetUses;

    /** Each set bit of {@code defaults} replaces the matching argument with its default value. */
    public FacesetJobItem(String facesetId, String facesetName, boolean facesetExtracted, boolean facesetSubmitted, int facesetSourceCount, int facesetExtractedCount, ArrayList<String> preExtractedImageList, ArrayList<String> postExtractedImageList, int facesetUses, int facesetIndex, int defaults) {
        // Defaults are applied before the null checks. A null argument is therefore accepted only
        // when its bit is set. For example, a null facesetName without bit 2 fails the check
        // below.
        String id = (defaults & 1) != 0 ? "" : facesetId;
        facesetName = (defaults & 2) != 0 ? "" : facesetName;
        facesetExtracted = (defaults & 4) != 0 ? false : facesetExtracted;
        facesetSubmitted = (defaults & 8) != 0 ? false : facesetSubmitted;
        facesetSourceCount = (defaults & 16) != 0 ? 0 : facesetSourceCount;
        facesetExtractedCount = (defaults & 32) != 0 ? 0 : facesetExtractedCount;
        preExtractedImageList = (defaults & 64) != 0 ? new ArrayList<>() : preExtractedImageList;
        postExtractedImageList = (defaults & 128) != 0 ? new ArrayList<>() : postExtractedImageList;
        facesetUses = (defaults & 256) != 0 ? 0 : facesetUses;
        facesetIndex = (defaults & 512) != 0 ? 0 : facesetIndex;
        // Only the two strings and the two lists are checked. Primitives cannot be null, and
        // Intrinsics.checkNotNullParameter throws on a null value.
        Intrinsics.checkNotNullParameter(id, "facesetId");
        Intrinsics.checkNotNullParameter(facesetName, "facesetName");
        Intrinsics.checkNotNullParameter(preExtractedImageList, "facesetPreExtractedImageList");
        Intrinsics.checkNotNullParameter(postExtractedImageList, "facesetPostExtractedImageList");
        this.facesetId = id;
        this.facesetName = facesetName;
        this.facesetExtracted = facesetExtracted;
        this.facesetSubmitted = facesetSubmitted;
        this.facesetSourceCount = facesetSourceCount;
        this.facesetExtractedCount = facesetExtractedCount;
        this.facesetPreExtractedImageList = preExtractedImageList;
        this.facesetPostExtractedImageList = postExtractedImageList;
        this.facesetUses = facesetUses;
        this.facesetIndex = facesetIndex;
    }

    public FacesetJobItem() {
        // 1023 is every bit from 1 to 512 (1+2+4+…+512), so all ten fields take their defaults:
        // empty strings, false, 0 and new empty lists.
        this(null, null, false, false, 0, 0, null, null, 0, 0, 1023);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FacesetJobItem)) {
            return false;
        }
        FacesetJobItem facesetJobItem = (FacesetJobItem) obj;
        // Lists compare by element order and contents through ArrayList.equals.
        // Intrinsics.areEqual treats two nulls as equal.
        return Intrinsics.areEqual(this.facesetId, facesetJobItem.facesetId) && Intrinsics.areEqual(this.facesetName, facesetJobItem.facesetName) && this.facesetExtracted == facesetJobItem.facesetExtracted && this.facesetSubmitted == facesetJobItem.facesetSubmitted && this.facesetSourceCount == facesetJobItem.facesetSourceCount && this.facesetExtractedCount == facesetJobItem.facesetExtractedCount && Intrinsics.areEqual(this.facesetPreExtractedImageList, facesetJobItem.facesetPreExtractedImageList) && Intrinsics.areEqual(this.facesetPostExtractedImageList, facesetJobItem.facesetPostExtractedImageList) && this.facesetUses == facesetJobItem.facesetUses && this.facesetIndex == facesetJobItem.facesetIndex;
    }

    @Override
    public final int hashCode() {
        String id = this.facesetId;
        // Follows the usual 31-multiplier chain in field order. A null string or list adds 0, and
        // a boolean adds 1 or 0, which keeps equal items at equal hashes.
        int hashCode = (id != null ? id.hashCode() : 0) * 31;
        String name = this.facesetName;
        int hashCode2 = (hashCode + (name != null ? name.hashCode() : 0)) * 31;
        int extracted = this.facesetExtracted ? 1 : 0;
        int hashCode3 = (hashCode2 + extracted) * 31;
        int submitted = this.facesetSubmitted ? 1 : 0;
        int hashCode4 = (hashCode3 + submitted) * 31;
        int hashCode5 = (Integer.hashCode(this.facesetSourceCount) + hashCode4) * 31;
        int hashCode6 = (Integer.hashCode(this.facesetExtractedCount) + hashCode5) * 31;
        ArrayList<String> preList = this.facesetPreExtractedImageList;
        int hashCode7 = (hashCode6 + (preList != null ? preList.hashCode() : 0)) * 31;
        ArrayList<String> postList = this.facesetPostExtractedImageList;
        int hashCode8 = (hashCode7 + (postList != null ? postList.hashCode() : 0)) * 31;
        int hashCode9 = (Integer.hashCode(this.facesetUses) + hashCode8) * 31;
        return Integer.hashCode(this.facesetIndex) + hashCode9;
    }

    @Override
    public final String toString() {
        // Produces one line such as "FacesetJobItem(facesetId=…, facesetName=…, …,
        // facesetIndex=…)", with the lists printed through ArrayList.toString.
        StringBuilder builder = new StringBuilder("FacesetJobItem(facesetId=");
        builder.append(this.facesetId);
        builder.append(", facesetName=");
        builder.append(this.facesetName);
        builder.append(", facesetExtracted=");
        builder.append(this.facesetExtracted);
        builder.append(", facesetSubmitted=");
        builder.append(this.facesetSubmitted);
        builder.append(", facesetSourceCount=");
        builder.append(this.facesetSourceCount);
        builder.append(", facesetExtractedCount=");
        builder.append(this.facesetExtractedCount);
        builder.append(", facesetPreExtractedImageList=");
        builder.append(this.facesetPreExtractedImageList);
        builder.append(", facesetPostExtractedImageList=");
        builder.append(this.facesetPostExtractedImageList);
        builder.append(", facesetUses=");
        builder.append(this.facesetUses);
        builder.append(", facesetIndex=");
        builder.append(this.facesetIndex);
        builder.append(")");
        return builder.toString();
    }
}
