/*
 * Mutable value type for one faceset image, holding five strings and two flags, whose equality,
 * hash and text form are all built from all seven fields.
 */
package app.faceset;

import m.m.c.g;

public final class FacesetImageItem {
    public boolean extracted;
    public String facesetId;
    public String facesetName;
    public String devicePath;
    public String imageName;
    public boolean selected;
    public String serverPath;

    /**
     * Callers pass facesetId, facesetName, imageName, serverPath and devicePath in that order,
     * then selected and extracted; swapping two string arguments still compiles.
     */
    public FacesetImageItem(String facesetId, String facesetName, String imageName, String serverPath, String devicePath, boolean selected, boolean extracted) {
        g.d(facesetId, "facesetId");
        g.d(facesetName, "facesetName");
        g.d(imageName, "imageName");
        g.d(serverPath, "serverPath");
        g.d(devicePath, "devicePath");
        this.facesetId = facesetId;
        this.facesetName = facesetName;
        this.imageName = imageName;
        this.serverPath = serverPath;
        this.devicePath = devicePath;
        this.selected = selected;
        this.extracted = extracted;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference is equal at once; any other object, null included, must be a
        // FacesetImageItem whose seven fields all match, with strings compared pairwise through
        // g.a.
        if (this != obj) {
            if (!(obj instanceof FacesetImageItem)) {
                return false;
            }
            FacesetImageItem facesetImageItem = (FacesetImageItem) obj;
            // selected takes part, so toggling selection makes an item unequal to its earlier
            // copy; any field change also moves its hash, which matters if the item sits in a
            // hash-based collection.
            if (!(g.a(this.facesetId, facesetImageItem.facesetId) && g.a(this.facesetName, facesetImageItem.facesetName) && g.a(this.imageName, facesetImageItem.imageName) && g.a(this.serverPath, facesetImageItem.serverPath) && g.a(this.devicePath, facesetImageItem.devicePath) && this.selected == facesetImageItem.selected && this.extracted == facesetImageItem.extracted)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        String facesetId = this.facesetId;
        // Nulls count as 0 and booleans as 1 or 0, with each step multiplied by 31; for example,
        // all strings null, selected true and extracted false give (0+1)*31 + 0 = 31.
        int hashCode = (facesetId != null ? facesetId.hashCode() : 0) * 31;
        String facesetName = this.facesetName;
        int hashCode2 = (hashCode + (facesetName != null ? facesetName.hashCode() : 0)) * 31;
        String imageName = this.imageName;
        int hashCode3 = (hashCode2 + (imageName != null ? imageName.hashCode() : 0)) * 31;
        String serverPath = this.serverPath;
        int hashCode4 = (hashCode3 + (serverPath != null ? serverPath.hashCode() : 0)) * 31;
        String devicePath = this.devicePath;
        int hashCode5 = (hashCode4 + (devicePath != null ? devicePath.hashCode() : 0)) * 31;
        int hashCode6 = (hashCode5 + (this.selected ? 1 : 0)) * 31;
        return hashCode6 + (this.extracted ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = c.b.b.a.a.u("FacesetImageItem(facesetId=");
        builder.append(this.facesetId);
        builder.append(", facesetName=");
        builder.append(this.facesetName);
        builder.append(", imageName=");
        builder.append(this.imageName);
        builder.append(", serverPath=");
        builder.append(this.serverPath);
        builder.append(", devicePath=");
        builder.append(this.devicePath);
        builder.append(", selected=");
        builder.append(this.selected);
        builder.append(", extracted=");
        builder.append(this.extracted);
        builder.append(")");
        return builder.toString();
    }
}
