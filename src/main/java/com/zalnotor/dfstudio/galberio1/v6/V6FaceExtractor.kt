/*
 * Extracts faces from a sorted folder of frames on a background coroutine, resuming at the frame
 * counter kept in faceModelData. Each frame goes with one shared detector to extractFaceFromFile,
 * is timed, and advances the counter, whose progress and average time are published. The model is
 * saved on finishing, every tenth frame and when busyState turns true; then the detector is closed
 * and status values reset.
 */
package com.zalnotor.dfstudio.galberio1.v6

import com.zalnotor.dfstudio.galberio1.LimitTable
import com.zalnotor.dfstudio.galberio1.swapdevice.FaceExtractViewModel
import faceset.FaceSetUtils
import loader.DrawableLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.google.mlkit.vision.face.FaceDetector as FaceDetectorResource
import java.io.File

    // FaceExtractViewModel.extractFaces: the view model's face extraction.
    fun FaceExtractViewModel.extractFaces() {
        pendingState.postValue(true)
        CoroutineScope(Dispatchers.Default).launch {

            val extractedFaces = DrawableLoader.getExtractedFacesDir(context)
            extractedFaces.mkdir()
            File(extractedFaces, "mask").mkdir()

            val limits = LimitTable.limits

            val faceDetector = FaceSetUtils.createFaceDetector()
            // Sorting by path keeps the stored counter pointing at the same frame across runs;
            // arrays of zero or one entry are left as they are.
            val extractedFrames = extractedFramesDir.listFiles()!!.also {
                if (it.size > 1) {
                    it.sort()
                }
            }
            val files = extractedFacesDir.listFiles()!!.also {
                if (it.size > 1) {
                    it.sort()
                }
            }

            while (true) {
                @Suppress("LocalVariableName") val frameCounter =
                    faceModelData.extractedFacesFrameCounter
                // A counter past the last frame gives null instead of throwing, so the loop ends
                // through the else branch.
                val file = try{
                    extractedFrames[frameCounter]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    null
                }


                if(file != null){
                    // Lazy start means the work begins only at await, so the timing spans just
                    // this frame's extraction.
                    val sava = async(start =  CoroutineStart.LAZY){ extractFaceFromFile(faceDetector, frameCounter, file,
                        extractedFacesDir)
                    }

                    val speedTest = System.currentTimeMillis()

                    sava.await()

                    val speedEstimation = System.currentTimeMillis() - speedTest

                    Thread.currentThread().name

                    faceModelData.extractedFacesFrameCounter++

                    pendingFaces.add(speedEstimation)


                    // Mean of all recorded times, e.g. 120 and 80 ms give 100.
                    averageFrameTimeMs = pendingFaces.average()

                    frameCount.postValue(frameCounter)




                } else {
                    for (frame in extractedFrames) {
                        frame.name
                    }
                    break
                }

                // With 500 frames, a counter that reaches 500 is written back as 500, the model is
                // saved and extraction is marked complete.
                if(faceModelData.extractedFacesFrameCounter >= extractedFrames.size){
                    faceModelData.extractedFacesFrameCounter = extractedFrames.size
                    saveFaceModel(faceModelData)
                    setFacesExtracted(true)
                    break
                }

                // Persist progress every 10 frames
                if (faceModelData.extractedFacesFrameCounter % 10 == 0) {
                    saveFaceModel(faceModelData)
                }

                // Extraction was interrupted: save progress and stop
                if (busyState.value == true) {
                    saveFaceModel(faceModelData)
                    break
                }
            }
            (faceDetector as FaceDetectorResource).close()
            pendingState.postValue(false)
            busyState.postValue(false)
            pendingFaces.clear()
        }
    }
