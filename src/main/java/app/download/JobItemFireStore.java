/*
 * Holds one job record as a flat set of mutable public fields: identity and ownership strings,
 * four long timestamps, source and result paths, six processing stages that each carry a state,
 * status, output and int time, and numeric training and conversion settings. The no-argument
 * constructor gives every field a non-null starting value, and setJobId is the only setter.
 * equals, hashCode and toString each walk all fields in declaration order, so two records are
 * equal only when every field matches, and equal records then produce the same hash. A field added
 * to the class has to be added to the constructor and to all three methods to keep that agreement.
 */
package app.download;

import app.util.Outline;
import c.c.d.y.v;
import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

/**
 * Declared final, so no subclass can add fields that equals would skip; this keeps the instanceof
 * test in equals symmetric between any two instances.
 */
public final class JobItemFireStore {
    /**
     * The string in each field annotation repeats the field's own name exactly. Renaming a Java
     * field leaves its annotation string unchanged unless both are edited together.
     */
    @v("createdFromAd")
    public boolean createdFromAd;

    @v("jobId")
    public String jobId;

    @v("jobType")
    public String jobType;

    @v("uploadType")
    public String uploadType;

    /**
     * Plain int with default 0. Nothing in this class ties it to the size of
     * sourceMultipleImageUserDevicePath, so the two can disagree unless callers keep them in step.
     */
    @v("multipleImageCount")
    public int multipleImageCount;

    @v("machineId")
    public String machineId;

    @v("userId")
    public String userId;

    @v("userIp")
    public String userIp;

    @v("facesetId")
    public String facesetId;

    @v("facesetName")
    public String facesetName;

    @v("modelId")
    public String modelId;

    @v("modelName")
    public String modelName;

    @v("videoName")
    public String videoName;

    /**
     * The four timestamps are longs, unlike the int stage times below. equals compares them with
     * != and hashCode folds them in through Long.hashCode.
     */
    @v("createdTime")
    public long createdTime;

    @v("queuedTime")
    public long queuedTime;

    @v("startedTime")
    public long startedTime;

    @v("endedTime")
    public long endedTime;

    /**
     * The only status-like field with a non-empty default, "not_started". The per-stage Status
     * fields below all start empty.
     */
    @v("jobStatus")
    public String jobStatus;

    @v("jobPreviewImagePath")
    public String jobPreviewImagePath;

    @v("sourceImageUserDevicePath")
    public String sourceImageUserDevicePath;

    @v("sourceVideoUserDevicePath")
    public String sourceVideoUserDevicePath;

    /**
     * Compared in equals by ArrayList equality, which checks size and then the elements in order.
     * A list holding x then y therefore differs from one holding y then x.
     */
    @v("sourceMultipleImageUserDevicePath")
    public ArrayList<String> sourceMultipleImageUserDevicePath;

    @v("sourceVideoPath")
    public String sourceVideoPath;

    @v("completedVideoPath")
    public String completedVideoPath;

    /**
     * Stored as an int. Every comparison and hash step treats it by value, with no unit conversion
     * anywhere in this class.
     */
    @v("totalTimeElapsed")
    public int totalTimeElapsed;

    /**
     * First of six stage groups, each made of State, Status and Output strings plus an int Time.
     * The same pattern repeats for frame extraction, training, conversion, frame merge and audio
     * merge. equals, hashCode and toString all visit the groups in this order.
     */
    @v("jobProcessVideoExtractionState")
    public String jobProcessVideoExtractionState;

    @v("jobProcessVideoExtractionStatus")
    public String jobProcessVideoExtractionStatus;

    @v("jobProcessVideoExtractionOutput")
    public String jobProcessVideoExtractionOutput;

    @v("jobProcessVideoExtractionTime")
    public int jobProcessVideoExtractionTime;

    @v("jobProcessFrameExtractionState")
    public String jobProcessFrameExtractionState;

    @v("jobProcessFrameExtractionStatus")
    public String jobProcessFrameExtractionStatus;

    @v("jobProcessFrameExtractionOutput")
    public String jobProcessFrameExtractionOutput;

    @v("jobProcessFrameExtractionTime")
    public int jobProcessFrameExtractionTime;

    @v("jobProcessTrainingState")
    public String jobProcessTrainingState;

    @v("jobProcessTrainingStatus")
    public String jobProcessTrainingStatus;

    @v("jobProcessTrainingOutput")
    public String jobProcessTrainingOutput;

    @v("jobProcessTrainingTime")
    public int jobProcessTrainingTime;

    @v("jobProcessConversionState")
    public String jobProcessConversionState;

    @v("jobProcessConversionStatus")
    public String jobProcessConversionStatus;

    @v("jobProcessConversionOutput")
    public String jobProcessConversionOutput;

    @v("jobProcessConversionTime")
    public int jobProcessConversionTime;

    @v("jobProcessFrameMergeState")
    public String jobProcessFrameMergeState;

    @v("jobProcessFrameMergeStatus")
    public String jobProcessFrameMergeStatus;

    @v("jobProcessFrameMergeOutput")
    public String jobProcessFrameMergeOutput;

    @v("jobProcessFrameMergeTime")
    public int jobProcessFrameMergeTime;

    @v("jobProcessAudioMergeState")
    public String jobProcessAudioMergeState;

    @v("jobProcessAudioMergeStatus")
    public String jobProcessAudioMergeStatus;

    @v("jobProcessAudioMergeOutput")
    public String jobProcessAudioMergeOutput;

    @v("jobProcessAudioMergeTime")
    public int jobProcessAudioMergeTime;

    /**
     * Five int training settings. Three of them start non-zero in the constructor; starting
     * iterations and model id start at 0.
     */
    @v("trainingSettingsStartingIterations")
    public int trainingSettingsStartingIterations;

    @v("trainingSettingsModelId")
    public int trainingSettingsModelId;

    @v("trainingSettingsBatchSize")
    public int trainingSettingsBatchSize;

    @v("trainingSettingsIterations")
    public int trainingSettingsIterations;

    @v("trainingSettingsDuration")
    public int trainingSettingsDuration;

    /**
     * Two int conversion settings. Erosion is the only field in the class whose default is
     * negative.
     */
    @v("conversionSettingsBlur")
    public int conversionSettingsBlur;

    @v("conversionSettingsErosion")
    public int conversionSettingsErosion;

    /**
     * Kept as a String even though its default looks numeric. equals compares it as text, so "2"
     * and "2.0" count as different values.
     */
    @v("upscaleScale")
    public String upscaleScale;

    @v("upscaleType")
    public String upscaleType;

    /**
     * Last field in declaration order. hashCode adds it without a trailing multiply, and toString
     * closes the output right after it.
     */
    @v("errorMsg")
    public String errorMsg;

    /**
     * Assigns every declared field, so no reference field is null on a new instance. Strings
     * default to empty except jobStatus and upscaleScale. Two freshly built records compare equal
     * and hash alike.
     */
    public JobItemFireStore() {
        // A new list for each instance, so two default records never share one list object. Adding
        // a path through one record does not show up in another. Two empty lists still compare
        // equal, so default records stay equal.
        ArrayList<String> list = new ArrayList<>();
        this.createdFromAd = false;
        this.jobId = "";
        this.jobType = "";
        this.uploadType = "";
        this.multipleImageCount = 0;
        this.machineId = "";
        this.userId = "";
        this.userIp = "";
        this.facesetId = "";
        this.facesetName = "";
        this.modelId = "";
        this.modelName = "";
        this.videoName = "";
        this.createdTime = 0L;
        this.queuedTime = 0L;
        this.startedTime = 0L;
        this.endedTime = 0L;
        // Gives new records a concrete status before any stage runs.
        this.jobStatus = "not_started";
        this.jobPreviewImagePath = "";
        this.sourceImageUserDevicePath = "";
        this.sourceVideoUserDevicePath = "";
        // Assigned the list created at the top of the constructor, so it is already non-null and
        // empty on a new record.
        this.sourceMultipleImageUserDevicePath = list;
        this.sourceVideoPath = "";
        this.completedVideoPath = "";
        this.totalTimeElapsed = 0;
        this.jobProcessVideoExtractionState = "";
        this.jobProcessVideoExtractionStatus = "";
        this.jobProcessVideoExtractionOutput = "";
        this.jobProcessVideoExtractionTime = 0;
        this.jobProcessFrameExtractionState = "";
        this.jobProcessFrameExtractionStatus = "";
        this.jobProcessFrameExtractionOutput = "";
        this.jobProcessFrameExtractionTime = 0;
        this.jobProcessTrainingState = "";
        this.jobProcessTrainingStatus = "";
        this.jobProcessTrainingOutput = "";
        this.jobProcessTrainingTime = 0;
        this.jobProcessConversionState = "";
        this.jobProcessConversionStatus = "";
        this.jobProcessConversionOutput = "";
        this.jobProcessConversionTime = 0;
        this.jobProcessFrameMergeState = "";
        this.jobProcessFrameMergeStatus = "";
        this.jobProcessFrameMergeOutput = "";
        this.jobProcessFrameMergeTime = 0;
        this.jobProcessAudioMergeState = "";
        this.jobProcessAudioMergeStatus = "";
        this.jobProcessAudioMergeOutput = "";
        this.jobProcessAudioMergeTime = 0;
        this.trainingSettingsStartingIterations = 0;
        this.trainingSettingsModelId = 0;
        // Batch size 12, iterations 2500 and duration 30 are the non-zero training defaults.
        // Because equals compares them by value, a record whose settings were never changed equals
        // another default record.
        this.trainingSettingsBatchSize = 12;
        this.trainingSettingsIterations = 2500;
        this.trainingSettingsDuration = 30;
        this.conversionSettingsBlur = 66;
        // A negative default of -30. The field holds it as is, and equals and hashCode take it by
        // value like any other int.
        this.conversionSettingsErosion = -30;
        // Stored as text, matching the String type of the field.
        this.upscaleScale = "2";
        this.upscaleType = "";
        this.errorMsg = "";
    }

    /**
     * Stores the argument exactly as given, with no null or format check. jobId takes part in
     * equals and hashCode, so changing it on a record already held as a HashMap key or HashSet
     * element changes its hash. The record can then no longer be found there.
     */
    public final void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Returns true at once for the same reference and false for null or any other type. Otherwise
     * it returns true only when every field matches the other record's field.
     */
    @Override
    public boolean equals(Object other) {
        // The identity test skips the long field walk when both references point at the same
        // object.
        if (this != other) {
            // instanceof is false for null, so a null argument falls through to the final false
            // without a cast.
            if (other instanceof JobItemFireStore) {
                JobItemFireStore jobItemFireStore = (JobItemFireStore) other;
                // The condition stops at the first mismatch, in declaration order. Strings and the
                // list use Intrinsics.areEqual, which is null-safe: two nulls are equal, and null
                // against any non-null value is not. Booleans, ints and longs use !=. For example,
                // records that differ only in errorMsg pass every earlier test and fail on the
                // last one.
                if (this.createdFromAd != jobItemFireStore.createdFromAd || !Intrinsics.areEqual(this.jobId, jobItemFireStore.jobId) || !Intrinsics.areEqual(this.jobType, jobItemFireStore.jobType) || !Intrinsics.areEqual(this.uploadType, jobItemFireStore.uploadType) || this.multipleImageCount != jobItemFireStore.multipleImageCount || !Intrinsics.areEqual(this.machineId, jobItemFireStore.machineId) || !Intrinsics.areEqual(this.userId, jobItemFireStore.userId) || !Intrinsics.areEqual(this.userIp, jobItemFireStore.userIp) || !Intrinsics.areEqual(this.facesetId, jobItemFireStore.facesetId) || !Intrinsics.areEqual(this.facesetName, jobItemFireStore.facesetName) || !Intrinsics.areEqual(this.modelId, jobItemFireStore.modelId) || !Intrinsics.areEqual(this.modelName, jobItemFireStore.modelName) || !Intrinsics.areEqual(this.videoName, jobItemFireStore.videoName) || this.createdTime != jobItemFireStore.createdTime || this.queuedTime != jobItemFireStore.queuedTime || this.startedTime != jobItemFireStore.startedTime || this.endedTime != jobItemFireStore.endedTime || !Intrinsics.areEqual(this.jobStatus, jobItemFireStore.jobStatus) || !Intrinsics.areEqual(this.jobPreviewImagePath, jobItemFireStore.jobPreviewImagePath) || !Intrinsics.areEqual(this.sourceImageUserDevicePath, jobItemFireStore.sourceImageUserDevicePath) || !Intrinsics.areEqual(this.sourceVideoUserDevicePath, jobItemFireStore.sourceVideoUserDevicePath) || !Intrinsics.areEqual(this.sourceMultipleImageUserDevicePath, jobItemFireStore.sourceMultipleImageUserDevicePath) || !Intrinsics.areEqual(this.sourceVideoPath, jobItemFireStore.sourceVideoPath) || !Intrinsics.areEqual(this.completedVideoPath, jobItemFireStore.completedVideoPath) || this.totalTimeElapsed != jobItemFireStore.totalTimeElapsed || !Intrinsics.areEqual(this.jobProcessVideoExtractionState, jobItemFireStore.jobProcessVideoExtractionState) || !Intrinsics.areEqual(this.jobProcessVideoExtractionStatus, jobItemFireStore.jobProcessVideoExtractionStatus) || !Intrinsics.areEqual(this.jobProcessVideoExtractionOutput, jobItemFireStore.jobProcessVideoExtractionOutput) || this.jobProcessVideoExtractionTime != jobItemFireStore.jobProcessVideoExtractionTime || !Intrinsics.areEqual(this.jobProcessFrameExtractionState, jobItemFireStore.jobProcessFrameExtractionState) || !Intrinsics.areEqual(this.jobProcessFrameExtractionStatus, jobItemFireStore.jobProcessFrameExtractionStatus) || !Intrinsics.areEqual(this.jobProcessFrameExtractionOutput, jobItemFireStore.jobProcessFrameExtractionOutput) || this.jobProcessFrameExtractionTime != jobItemFireStore.jobProcessFrameExtractionTime || !Intrinsics.areEqual(this.jobProcessTrainingState, jobItemFireStore.jobProcessTrainingState) || !Intrinsics.areEqual(this.jobProcessTrainingStatus, jobItemFireStore.jobProcessTrainingStatus) || !Intrinsics.areEqual(this.jobProcessTrainingOutput, jobItemFireStore.jobProcessTrainingOutput) || this.jobProcessTrainingTime != jobItemFireStore.jobProcessTrainingTime || !Intrinsics.areEqual(this.jobProcessConversionState, jobItemFireStore.jobProcessConversionState) || !Intrinsics.areEqual(this.jobProcessConversionStatus, jobItemFireStore.jobProcessConversionStatus) || !Intrinsics.areEqual(this.jobProcessConversionOutput, jobItemFireStore.jobProcessConversionOutput) || this.jobProcessConversionTime != jobItemFireStore.jobProcessConversionTime || !Intrinsics.areEqual(this.jobProcessFrameMergeState, jobItemFireStore.jobProcessFrameMergeState) || !Intrinsics.areEqual(this.jobProcessFrameMergeStatus, jobItemFireStore.jobProcessFrameMergeStatus) || !Intrinsics.areEqual(this.jobProcessFrameMergeOutput, jobItemFireStore.jobProcessFrameMergeOutput) || this.jobProcessFrameMergeTime != jobItemFireStore.jobProcessFrameMergeTime || !Intrinsics.areEqual(this.jobProcessAudioMergeState, jobItemFireStore.jobProcessAudioMergeState) || !Intrinsics.areEqual(this.jobProcessAudioMergeStatus, jobItemFireStore.jobProcessAudioMergeStatus) || !Intrinsics.areEqual(this.jobProcessAudioMergeOutput, jobItemFireStore.jobProcessAudioMergeOutput) || this.jobProcessAudioMergeTime != jobItemFireStore.jobProcessAudioMergeTime || this.trainingSettingsStartingIterations != jobItemFireStore.trainingSettingsStartingIterations || this.trainingSettingsModelId != jobItemFireStore.trainingSettingsModelId || this.trainingSettingsBatchSize != jobItemFireStore.trainingSettingsBatchSize || this.trainingSettingsIterations != jobItemFireStore.trainingSettingsIterations || this.trainingSettingsDuration != jobItemFireStore.trainingSettingsDuration || this.conversionSettingsBlur != jobItemFireStore.conversionSettingsBlur || this.conversionSettingsErosion != jobItemFireStore.conversionSettingsErosion || !Intrinsics.areEqual(this.upscaleScale, jobItemFireStore.upscaleScale) || !Intrinsics.areEqual(this.upscaleType, jobItemFireStore.upscaleType) || !Intrinsics.areEqual(this.errorMsg, jobItemFireStore.errorMsg)) {
                    return false;
                }
                // All field comparisons matched.
                return true;
            }
            // Reached for null and for objects of any other class.
            return false;
        }
        // Same reference, so trivially equal.
        return true;
    }

    /**
     * Uses the running-total scheme with multiplier 31: take the hash of one field, add the hash
     * of the next, multiply by 31, and repeat through errorMsg. Null reference fields contribute
     * 0. int overflow wraps silently, with no exception. The fields it uses are exactly those
     * equals compares, so equal records always hash alike.
     */
    @Override
    public int hashCode() {
        // A boolean maps to 1 or 0 before the first multiply by 31.
        int i3 = (this.createdFromAd ? 1 : 0) * 31;
        String str = this.jobId;
        // Worked example: createdFromAd false gives 0 * 31 = 0. With jobId "a", whose hash is 97,
        // this line gives (0 + 97) * 31 = 3007. A null jobType on the next line then gives (3007 +
        // 0) * 31 = 93217.
        int hashCode = (i3 + (str != null ? str.hashCode() : 0)) * 31;
        String str2 = this.jobType;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.uploadType;
        // The int multipleImageCount, the running total (already multiplied by 31 here) and the
        // multiplier 31 go to Outline.hashStep. Every later int field is folded in through the
        // same call.
        int hashCode3 = Outline.hashStep(this.multipleImageCount, (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31, 31);
        String str4 = this.machineId;
        int hashCode4 = (hashCode3 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = this.userId;
        int hashCode5 = (hashCode4 + (str5 != null ? str5.hashCode() : 0)) * 31;
        String str6 = this.userIp;
        int hashCode6 = (hashCode5 + (str6 != null ? str6.hashCode() : 0)) * 31;
        String str7 = this.facesetId;
        int hashCode7 = (hashCode6 + (str7 != null ? str7.hashCode() : 0)) * 31;
        String str8 = this.facesetName;
        int hashCode8 = (hashCode7 + (str8 != null ? str8.hashCode() : 0)) * 31;
        String str9 = this.modelId;
        int hashCode9 = (hashCode8 + (str9 != null ? str9.hashCode() : 0)) * 31;
        String str10 = this.modelName;
        int hashCode10 = (hashCode9 + (str10 != null ? str10.hashCode() : 0)) * 31;
        String str11 = this.videoName;
        // Long.hashCode XORs the upper and lower 32 bits of the value. A createdTime of 5 gives 5,
        // while 2^32 + 5 gives 1 ^ 5 = 4.
        int hashCode11 = (((((hashCode10 + (str11 != null ? str11.hashCode() : 0)) * 31) + Long.hashCode(this.createdTime)) * 31) + Long.hashCode(this.queuedTime)) * 31;
        int hashCode12 = (((hashCode11 + Long.hashCode(this.startedTime)) * 31) + Long.hashCode(this.endedTime)) * 31;
        String str12 = this.jobStatus;
        int hashCode13 = (hashCode12 + (str12 != null ? str12.hashCode() : 0)) * 31;
        String str13 = this.jobPreviewImagePath;
        int hashCode14 = (hashCode13 + (str13 != null ? str13.hashCode() : 0)) * 31;
        String str14 = this.sourceImageUserDevicePath;
        int hashCode15 = (hashCode14 + (str14 != null ? str14.hashCode() : 0)) * 31;
        String str15 = this.sourceVideoUserDevicePath;
        int hashCode16 = (hashCode15 + (str15 != null ? str15.hashCode() : 0)) * 31;
        // ArrayList.hashCode depends on the elements and their order, which matches how equals
        // compares the list.
        ArrayList<String> list = this.sourceMultipleImageUserDevicePath;
        int hashCode17 = (hashCode16 + (list != null ? list.hashCode() : 0)) * 31;
        String str16 = this.sourceVideoPath;
        int hashCode18 = (hashCode17 + (str16 != null ? str16.hashCode() : 0)) * 31;
        String str17 = this.completedVideoPath;
        int hashCode19 = (hashCode18 + (str17 != null ? str17.hashCode() : 0)) * 31;
        // From here on, each int stage time is folded in right after its group's three strings, in
        // the same order equals uses.
        int hashCode20 = Outline.hashStep(this.totalTimeElapsed, hashCode19, 31);
        String str18 = this.jobProcessVideoExtractionState;
        int hashCode21 = (hashCode20 + (str18 != null ? str18.hashCode() : 0)) * 31;
        String str19 = this.jobProcessVideoExtractionStatus;
        int hashCode22 = (hashCode21 + (str19 != null ? str19.hashCode() : 0)) * 31;
        String str20 = this.jobProcessVideoExtractionOutput;
        int hashCode23 = (hashCode22 + (str20 != null ? str20.hashCode() : 0)) * 31;
        int hashCode24 = Outline.hashStep(this.jobProcessVideoExtractionTime, hashCode23, 31);
        String str21 = this.jobProcessFrameExtractionState;
        int hashCode25 = (hashCode24 + (str21 != null ? str21.hashCode() : 0)) * 31;
        String str22 = this.jobProcessFrameExtractionStatus;
        int hashCode26 = (hashCode25 + (str22 != null ? str22.hashCode() : 0)) * 31;
        String str23 = this.jobProcessFrameExtractionOutput;
        int hashCode27 = (hashCode26 + (str23 != null ? str23.hashCode() : 0)) * 31;
        int hashCode28 = Outline.hashStep(this.jobProcessFrameExtractionTime, hashCode27, 31);
        String str24 = this.jobProcessTrainingState;
        int hashCode29 = (hashCode28 + (str24 != null ? str24.hashCode() : 0)) * 31;
        String str25 = this.jobProcessTrainingStatus;
        int hashCode30 = (hashCode29 + (str25 != null ? str25.hashCode() : 0)) * 31;
        String str26 = this.jobProcessTrainingOutput;
        int hashCode31 = (hashCode30 + (str26 != null ? str26.hashCode() : 0)) * 31;
        int hashCode32 = Outline.hashStep(this.jobProcessTrainingTime, hashCode31, 31);
        String str27 = this.jobProcessConversionState;
        int hashCode33 = (hashCode32 + (str27 != null ? str27.hashCode() : 0)) * 31;
        String str28 = this.jobProcessConversionStatus;
        int hashCode34 = (hashCode33 + (str28 != null ? str28.hashCode() : 0)) * 31;
        String str29 = this.jobProcessConversionOutput;
        int hashCode35 = (hashCode34 + (str29 != null ? str29.hashCode() : 0)) * 31;
        int hashCode36 = Outline.hashStep(this.jobProcessConversionTime, hashCode35, 31);
        String str30 = this.jobProcessFrameMergeState;
        int hashCode37 = (hashCode36 + (str30 != null ? str30.hashCode() : 0)) * 31;
        String str31 = this.jobProcessFrameMergeStatus;
        int hashCode38 = (hashCode37 + (str31 != null ? str31.hashCode() : 0)) * 31;
        String str32 = this.jobProcessFrameMergeOutput;
        int hashCode39 = (hashCode38 + (str32 != null ? str32.hashCode() : 0)) * 31;
        int hashCode40 = Outline.hashStep(this.jobProcessFrameMergeTime, hashCode39, 31);
        String str33 = this.jobProcessAudioMergeState;
        int hashCode41 = (hashCode40 + (str33 != null ? str33.hashCode() : 0)) * 31;
        String str34 = this.jobProcessAudioMergeStatus;
        int hashCode42 = (hashCode41 + (str34 != null ? str34.hashCode() : 0)) * 31;
        String str35 = this.jobProcessAudioMergeOutput;
        int hashCode43 = (hashCode42 + (str35 != null ? str35.hashCode() : 0)) * 31;
        int hashCode44 = Outline.hashStep(this.jobProcessAudioMergeTime, hashCode43, 31);
        // The seven int settings are chained through Outline.hashStep one after another, each
        // taking the previous result, in the order equals compares them.
        int hashCode45 = Outline.hashStep(this.trainingSettingsStartingIterations, hashCode44, 31);
        int hashCode46 = Outline.hashStep(this.trainingSettingsModelId, hashCode45, 31);
        int hashCode47 = Outline.hashStep(this.trainingSettingsBatchSize, hashCode46, 31);
        int hashCode48 = Outline.hashStep(this.trainingSettingsIterations, hashCode47, 31);
        int hashCode49 = Outline.hashStep(this.trainingSettingsDuration, hashCode48, 31);
        int hashCode50 = Outline.hashStep(this.conversionSettingsBlur, hashCode49, 31);
        int hashCode51 = Outline.hashStep(this.conversionSettingsErosion, hashCode50, 31);
        String str36 = this.upscaleScale;
        int hashCode52 = (hashCode51 + (str36 != null ? str36.hashCode() : 0)) * 31;
        String str37 = this.upscaleType;
        int hashCode53 = (hashCode52 + (str37 != null ? str37.hashCode() : 0)) * 31;
        String str38 = this.errorMsg;
        // errorMsg is added without a further multiply by 31, so a null errorMsg leaves the total
        // from the line above unchanged.
        return hashCode53 + (str38 != null ? str38.hashCode() : 0);
    }

    /**
     * Writes the class name followed by field=value pairs for all fields in declaration order,
     * separated by commas. Null strings that go through StringBuilder.append appear as the text
     * null. The list prints through its own toString, for example [x, y].
     */
    @Override
    public String toString() {
        // Builds on the StringBuilder returned by Outline.newBuilder, seeded with the class name
        // and the first label. Every later field label starts with a comma and a space.
        StringBuilder sb = Outline.newBuilder("JobItemFireStore(createdFromAd=");
        sb.append(this.createdFromAd);
        sb.append(", jobId=");
        sb.append(this.jobId);
        sb.append(", jobType=");
        sb.append(this.jobType);
        sb.append(", uploadType=");
        sb.append(this.uploadType);
        sb.append(", multipleImageCount=");
        sb.append(this.multipleImageCount);
        sb.append(", machineId=");
        sb.append(this.machineId);
        sb.append(", userId=");
        sb.append(this.userId);
        sb.append(", userIp=");
        sb.append(this.userIp);
        sb.append(", facesetId=");
        sb.append(this.facesetId);
        sb.append(", facesetName=");
        sb.append(this.facesetName);
        sb.append(", modelId=");
        sb.append(this.modelId);
        sb.append(", modelName=");
        sb.append(this.modelName);
        sb.append(", videoName=");
        sb.append(this.videoName);
        sb.append(", createdTime=");
        sb.append(this.createdTime);
        sb.append(", queuedTime=");
        sb.append(this.queuedTime);
        sb.append(", startedTime=");
        sb.append(this.startedTime);
        sb.append(", endedTime=");
        sb.append(this.endedTime);
        sb.append(", jobStatus=");
        sb.append(this.jobStatus);
        sb.append(", jobPreviewImagePath=");
        sb.append(this.jobPreviewImagePath);
        sb.append(", sourceImageUserDevicePath=");
        sb.append(this.sourceImageUserDevicePath);
        sb.append(", sourceVideoUserDevicePath=");
        sb.append(this.sourceVideoUserDevicePath);
        sb.append(", sourceMultipleImageUserDevicePath=");
        // Appending the list calls its toString, so every stored path appears in the output.
        sb.append(this.sourceMultipleImageUserDevicePath);
        sb.append(", sourceVideoPath=");
        sb.append(this.sourceVideoPath);
        sb.append(", completedVideoPath=");
        sb.append(this.completedVideoPath);
        sb.append(", totalTimeElapsed=");
        sb.append(this.totalTimeElapsed);
        sb.append(", jobProcessVideoExtractionState=");
        sb.append(this.jobProcessVideoExtractionState);
        sb.append(", jobProcessVideoExtractionStatus=");
        sb.append(this.jobProcessVideoExtractionStatus);
        sb.append(", jobProcessVideoExtractionOutput=");
        sb.append(this.jobProcessVideoExtractionOutput);
        sb.append(", jobProcessVideoExtractionTime=");
        sb.append(this.jobProcessVideoExtractionTime);
        sb.append(", jobProcessFrameExtractionState=");
        sb.append(this.jobProcessFrameExtractionState);
        sb.append(", jobProcessFrameExtractionStatus=");
        sb.append(this.jobProcessFrameExtractionStatus);
        sb.append(", jobProcessFrameExtractionOutput=");
        sb.append(this.jobProcessFrameExtractionOutput);
        sb.append(", jobProcessFrameExtractionTime=");
        sb.append(this.jobProcessFrameExtractionTime);
        sb.append(", jobProcessTrainingState=");
        sb.append(this.jobProcessTrainingState);
        sb.append(", jobProcessTrainingStatus=");
        sb.append(this.jobProcessTrainingStatus);
        sb.append(", jobProcessTrainingOutput=");
        sb.append(this.jobProcessTrainingOutput);
        sb.append(", jobProcessTrainingTime=");
        sb.append(this.jobProcessTrainingTime);
        sb.append(", jobProcessConversionState=");
        sb.append(this.jobProcessConversionState);
        sb.append(", jobProcessConversionStatus=");
        sb.append(this.jobProcessConversionStatus);
        sb.append(", jobProcessConversionOutput=");
        sb.append(this.jobProcessConversionOutput);
        sb.append(", jobProcessConversionTime=");
        sb.append(this.jobProcessConversionTime);
        sb.append(", jobProcessFrameMergeState=");
        sb.append(this.jobProcessFrameMergeState);
        sb.append(", jobProcessFrameMergeStatus=");
        sb.append(this.jobProcessFrameMergeStatus);
        sb.append(", jobProcessFrameMergeOutput=");
        sb.append(this.jobProcessFrameMergeOutput);
        sb.append(", jobProcessFrameMergeTime=");
        sb.append(this.jobProcessFrameMergeTime);
        sb.append(", jobProcessAudioMergeState=");
        sb.append(this.jobProcessAudioMergeState);
        sb.append(", jobProcessAudioMergeStatus=");
        sb.append(this.jobProcessAudioMergeStatus);
        sb.append(", jobProcessAudioMergeOutput=");
        sb.append(this.jobProcessAudioMergeOutput);
        sb.append(", jobProcessAudioMergeTime=");
        sb.append(this.jobProcessAudioMergeTime);
        sb.append(", trainingSettingsStartingIterations=");
        sb.append(this.trainingSettingsStartingIterations);
        sb.append(", trainingSettingsModelId=");
        sb.append(this.trainingSettingsModelId);
        sb.append(", trainingSettingsBatchSize=");
        sb.append(this.trainingSettingsBatchSize);
        sb.append(", trainingSettingsIterations=");
        sb.append(this.trainingSettingsIterations);
        sb.append(", trainingSettingsDuration=");
        sb.append(this.trainingSettingsDuration);
        sb.append(", conversionSettingsBlur=");
        sb.append(this.conversionSettingsBlur);
        sb.append(", conversionSettingsErosion=");
        sb.append(this.conversionSettingsErosion);
        sb.append(", upscaleScale=");
        sb.append(this.upscaleScale);
        sb.append(", upscaleType=");
        sb.append(this.upscaleType);
        sb.append(", errorMsg=");
        // Outline.appendAndBuild receives the builder, the last field and the closing parenthesis,
        // and its result is the string returned.
        return Outline.appendAndBuild(sb, this.errorMsg, ")");
    }
}
