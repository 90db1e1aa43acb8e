/*
 * Runs a loaded face-swap model over a video's extracted frames, writing one merged frame per pass
 * until the merged directory holds as many frames as the extracted one. Each pass derives the next
 * frame index from how many merged frames exist, then reads that frame's face plan from saveData.
 * Each planned face is inferred or reused from disk and composited onto a watermarked copy of the
 * frame. Progress is published through messageLive and timings through recordFrameTimes. The live
 * flags and the sample lists are reset on every exit path.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalnotor.dfstudio.galberio1.FaceModel
import faceset.FaceSetUtils
import java.io.File
import kotlinx.coroutines.delay
import app.signals.SignalUtils
import app.util.AppUtils

suspend fun V6VideoSwapper.swapFaces(
        modelFileName: String,
        faceModel: FaceModel,
        mergedFramesDir: File,
        extractedFramesDir: File,
        extractedFacesDir: File,
        swappedFacesDir: File,
        convertOptions: List<Any>
    ) {
        val app = application

        // Counts only frames whose inference and recompose times were both positive, and decides
        // whether the closing recordFrameTimes call runs.
        var framesProcessed = 0
        val interpreter = SignalUtils.loadInterpreter(app, modelFileName)
        // A null interpreter ends the swap before the loop with the same flag and sample-list
        // reset used at the end.
        if (interpreter == null) {
            statusLive.value = "Failed to load model. Your device may not have enough RAM"
            interAdLive.value = false
            cancelLive.value = false
            firstTimeSamples.clear()
            secondTimeSamples.clear()
            return
        }

        //#1 Load the model weights into the interpreter
        try {
            SignalUtils.restoreCheckpoints(app, interpreter, faceModel.faceModelId)
        } catch (e: Exception) {
            statusLive.value = "Failed to load model weights. Your device may not have enough RAM"
            interAdLive.value = false
            cancelLive.value = false
            firstTimeSamples.clear()
            secondTimeSamples.clear()
            return
        }
        // Numbers of the frames handled so far
        val processedFrames = ArrayList<Int>()

        //#2 Loop extracted frames, infer, and composite each frame
        var swapFailed = false
        var cancelled = false
        try {
        while (true) {
            // Both directories are listed again on every pass because each finished frame adds a
            // file to the merged one. A null listing ends the loop as a failure.
            val size = mergedFramesDir.listFiles()
            val extractedSize = extractedFramesDir.listFiles()
            if (size == null || extractedSize == null) {
                swapFailed = true
                break
            }
            var lastFrame: File? = null
            if (size.isNotEmpty()) {
                //get max frame name
                if (size.size > 1) {
                    // Sorting File objects compares their path text, so the last element is the
                    // highest name. Frame order depends on the names sorting in frame order.
                    size.sort()
                }
                lastFrame = size[size.size - 1]
            }

            // Every extracted frame has been merged
            if (size.size >= extractedSize.size) {
                break
            }
            // Merged frames are assumed to be a prefix of the extracted ones. With 3 merged and 10
            // extracted, frameNumber is 3, which is the fourth extracted frame.
            val frameNumber = size.size

            lastFrame?.name
            // A frame with no plan in saveData yet is not processed; the else branch waits for one
            // instead.
            if (saveData.extractedFacesFrameList.containsKey(frameNumber)) {
                //#e.2 Get faces plan for the frame
                val galbeRioList = saveData.extractedFacesFrameList.get(frameNumber)!!

                //#e.3 Ensure masks directories exist
                val maskPath = extractedFacesDir.resolve("mask")
                val maskEyesPath = extractedFacesDir.resolve("mask_eyes")

                if (!maskPath.exists()) {
                    maskPath.mkdir()
                }
                if (!maskEyesPath.exists()) {
                    maskEyesPath.mkdir()
                }

                // The extracted frames are sorted the same way as the merged ones, so index
                // frameNumber picks the frame right after the last merged name.
                val sortedExtractFrame = extractedFramesDir.listFiles()!!
                if (sortedExtractFrame.size > 1) {
                    sortedExtractFrame.sort() // Sort the files by name
                }


                val curframe = sortedExtractFrame[frameNumber]

                // The output keeps the extracted frame's name, so each saved frame raises the
                // merged count by one and the next pass moves to the next index.
                val mergedFrame = File(mergedFramesDir, curframe.name)

                curframe.name

                val maskXseg = File(swappedFacesDir, "mask_xseg")

                //#e.5 Open the frame
                val capturedFrame = BitmapFactory.decodeFile(curframe.absolutePath)

                // #e.6 Add watermark to frame
                var faceswappedFrame = AppUtils.addWatermark(app, capturedFrame!!)

                //e.7 Composite faces to the frame

                var totalInferenceTime: Long = 0
                var totalRecomposeTime: Long = 0
                // Counts faces composited into this frame. Zero means the frame so far holds only
                // the watermark.
                var faceswappedIndex = 0

                for ((galbeRioIndex, galbeRioData) in galbeRioList) {
                    //#e.8 Open face
                    val extractedFace = galbeRioData
                    val swappedFaceCandidate = File(extractedFacesDir, galbeRioData.faceFileName!!)
                    if (!swappedFaceCandidate.isFile) {
                        // If the last planned face has no file, the frame as composited so far is
                        // still saved so the merged count advances. A missing
                        // file for any earlier face just skips that face.
                        if (galbeRioIndex + 1 == galbeRioList.size) {
                            //#f.0 Merged frame currently has the watermark
                            FaceSetUtils.saveBitmapAsJpeg(faceswappedFrame!!, mergedFrame)
                            messageLive.value = faceswappedFrame
                            continue

                        }

                    } else {
                        val inferenceStart = System.currentTimeMillis()
                        val extractedFacePath = File(extractedFacesDir, galbeRioData.faceFileName!!)
                        val extractedFaceBitmap = BitmapFactory.decodeFile(extractedFacePath.absolutePath)
                        //#e.10 Open the swapped face, or infer and save it
                        var swappedFace: Bitmap? = null
                        val swappedFacePath = File(swappedFacesDir, swappedFaceCandidate.name)
                        // A swapped face already saved by an earlier pass is decoded instead of
                        // running the model again.
                        if (swappedFacePath.exists()) {
                            swappedFace = BitmapFactory.decodeFile(swappedFacePath.absolutePath)
                        } else {
                            // The extracted face is passed as both inputs. The "predicted_target"
                            // entry of the result is saved under the face's name for reuse.
                            val modelInference = SignalUtils.inferPredictedBitmap(
                                interpreter,
                                extractedFaceBitmap!!,
                                extractedFaceBitmap
                            )
                            swappedFace = modelInference["predicted_target"] as Bitmap
                            //#e.11 Save face.
                            FaceSetUtils.saveBitmapAsJpeg(
                                swappedFace,
                                File(swappedFacesDir, swappedFaceCandidate.name)
                            )
                        }
                        totalInferenceTime += System.currentTimeMillis() - inferenceStart
                        val recomposeStart = System.currentTimeMillis()

                        val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
                        sharedPreferences.getInt("mergeOptionsMaskModeValue", 0)

                        //#e.12 Open the mask
                        val sourceMask = File(maskPath, swappedFaceCandidate.name)

                        val sourceMaskBitmap = BitmapFactory.decodeFile(sourceMask.absolutePath)

                        // A face, swap or mask that fails to decode triggers the same last-face
                        // fallback. The zeroed times keep that frame out of framesProcessed, and
                        // break ends the face loop.
                        if (swappedFace == null || extractedFaceBitmap == null || sourceMaskBitmap == null) {
                            if (galbeRioIndex + 1 == galbeRioList.size) {
                                //#f.0 Merged frame currently has the watermark
                                FaceSetUtils.saveBitmapAsJpeg(faceswappedFrame!!, mergedFrame)
                                messageLive.value = faceswappedFrame
                                totalInferenceTime = 0L
                                totalRecomposeTime = 0L
                                break

                            }
                            continue
                        }
                        //#e.13 Composite face on newly opened frame and save frame.
                        faceswappedFrame = AppUtils.compositeFace(faceswappedFrame!!, extractedFaceBitmap, swappedFace, sourceMaskBitmap, extractedFace, convertOptions)

                        // Intermediate composites stay in memory; the frame is published and
                        // written only after the last planned face.
                        if (galbeRioIndex + 1 == galbeRioList.size) {
                            messageLive.value = faceswappedFrame
                            FaceSetUtils.saveBitmapAsJpeg(faceswappedFrame, mergedFrame)
                        }

                        val recomposeEnd = System.currentTimeMillis()
                        totalRecomposeTime += recomposeEnd - recomposeStart
                        faceswappedIndex += 1
                    }
                }

                // Update total times for the frame
                recordFrameTimes(frameNumber, totalInferenceTime, totalRecomposeTime)

                // Check if the processing was successful
                if (totalInferenceTime > 0 && totalRecomposeTime > 0) {

                    // Frames saved only through the watermark fallback have zero times and are not
                    // counted here.
                    framesProcessed += 1
                }
                processedFrames.add(frameNumber)
            } else {
                // No faces planned for this frame yet: show the last merged frame and wait
                if (size.isNotEmpty()) {
                    if (lastFrame != null) {
                        // While the next plan is missing, the newest merged frame is shown,
                        // loading is flagged and the loop polls every 200 ms.
                        messageLive.value = BitmapFactory.decodeFile(lastFrame.absolutePath)
                    }
                    loadingLive.value = true
                    delay(200)

                }

            }
            // Cancellation is checked once per pass, so it takes effect only after the current
            // frame is finished.
            if (cancelLive.value == true) {
                cancelled = true
                break
            }

            // An empty merged directory gets its own 200 ms pause, because the else branch waits
            // only when merged frames exist.
            if (size.size == 0) delay(200)
        }
        if (swapFailed) {
            statusLive.value = "Failed to swap on device. Files/model may have been refreshed"
        } else {
            if (framesProcessed > 0) {
                // With 10 merged files this gives 9, the index of the final frame, which is
                // recorded with zero times.
                val nbrFrames = (mergedFramesDir.listFiles()?.size ?: 0) - 1

                recordFrameTimes(nbrFrames, 0L, 0L)
            }
            // Only a swap that ran to the end marks the video as swapped and merged
            if (!cancelled) {
                // Only a run that neither failed nor was cancelled stores both swap flags and
                // raises busyLive and stageLive.
                val editor = preferences.edit()
                editor.putBoolean("videoSwapIsDeviceSwapped", true)
                editor.apply()

                busyLive.value = true

                val editor2 = preferences.edit()
                editor2.putBoolean("videoSwapIsMergedFrames", true)
                editor2.apply()

                stageLive.value = true
            }
        }
        } finally {
        // The interpreter is closed after the loop on both the failure and the completion paths.
        interpreter.close()

        interAdLive.value = false
        cancelLive.value = false
        firstTimeSamples.clear()
        secondTimeSamples.clear()
        }
    }
