/*
 * Runs on-device training of a TensorFlow Lite model through its train signature, building
 * augmented random batches from image and mask file lists and reporting progress through
 * TrainingViewModel's state holders. The model's inputs are probed first: if a source_truth input
 * exists, each step trains a target and a source identity, otherwise only the target. Every
 * iteration decodes, rotates, scales and optionally flips images and masks, packs them into batch
 * FloatBuffers, runs the signature, averages the loss outputs and publishes timing, losses and
 * periodic previews. Checkpoints are saved every tenth iteration and at each epoch end; a failed
 * epoch-end save ends training with an error message. isTraining and trainingError are true while
 * it runs; Stop sets stopRequested.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.util.AppUtils.blendSwappedFace
import app.util.AppUtils.transferColor
import com.zalnotor.dfstudio.galberio1.swapdevice.TrainingViewModel
import java.io.File
import java.nio.Buffer
import java.nio.FloatBuffer
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter
import app.signals.SignalUtils.Companion.bitmapToTensorBuffer
import app.signals.SignalUtils.Companion.buildMaskedInput
import app.signals.SignalUtils.Companion.inferPredictedBitmap
import app.signals.SignalUtils.Companion.rotateAndScale

internal suspend fun tfliteTrain(
    trainingViewModel: TrainingViewModel,
    batchSize: Int,
    interpreter: Interpreter,
    epochs: Int,
    iterations: Int,
    targetDirFiles: List<File>,
    sourceDirFiles: List<File>,
    targetMaskDirFiles: List<File>,
    sourceMaskDirFiles: List<File>,
    useMaskForPreviews: Boolean,
    faceModelId: String,
) {


    // Set to true at the start and reset to false on both the failure return and normal
    // completion.
    trainingViewModel.isTraining.value = true
    trainingViewModel.trainingError.value = true

    // Signature names depend on batch size: batchSize 4 selects "train_4", while batch 1 uses
    // plain "train".
    val tag = if (batchSize == 1) "train" else "train_$batchSize"
    // If looking up a source_truth input throws any exception, the model trains only the target
    // identity and every source buffer stays unused.
    val isGan: Boolean = try {
        interpreter.getInputTensorFromSignature("source_truth", tag)
        true
    } catch (e: Exception) {
        false
    }
    // The input is read as NHWC, so dimensions 1, 2 and 3 give height, width and channels.
    val tensor = interpreter.getInputTensorFromSignature("target_truth", tag)
    val h = tensor.shape()[1]
    val w = tensor.shape()[2]
    val c = tensor.shape()[3]
    val numElem = h * w
    // faceSize always counts three channels per pixel, while truthSize uses the model's channel
    // count; for 128x128 with c=4 that is 49152 and 65536 floats.
    val faceSize = numElem * 3
    val targetTruthBool = if ( c == 4 ) true else false
    val truthSize = numElem * c



    for ( epochIndex in 0 until epochs ) {
        // Checked before every epoch and every iteration, and the loop exits once Stop has set
        // stopRequested.
        if ( trainingViewModel.stopRequested.value == true ) {
            break
        }

        trainingViewModel.mutableMessage.value = epochIndex

        // These lists are recreated each epoch, so the published losses are running means over the
        // current epoch only.
        val lossAList = ArrayList<Float>(epochs) ; val lossAList2 = ArrayList<Float>(epochs)
        val lossBList = ArrayList<Float>(epochs) ; val lossBList2 = ArrayList<Float>(epochs)



        for ( modelIndex in 0 until iterations ) {
            val bt = System.currentTimeMillis()
            if ( trainingViewModel.stopRequested.value == true ) {
                break
            }

            // Buffers are allocated fresh each iteration, so every batch starts writing at
            // position zero.
            val batchTargetPixels = FloatBuffer.allocate(batchSize * faceSize)
            val batchSourcePixels = FloatBuffer.allocate(batchSize * faceSize)
            val batchTargetPixelsTruth = FloatBuffer.allocate(batchSize * truthSize)
            val batchSourcePixelsTruth = FloatBuffer.allocate(batchSize * truthSize)
            for (e in 0 until batchSize) {
                val time = System.nanoTime()
                // Each sample draws its own augmentation: an angle in -10..9, scale in [0.95,
                // 1.05), vertical scale in [0.9, 1.1) and a flip of 0 or 1. Target and source use
                // separate generators.
                val random1 = Random(time)
                val targetIndex = random1.nextInt(0, targetDirFiles.size)
                val angle = random1.nextInt(-10, 10).toFloat()
                val scale = random1.nextDouble(0.95, 1.05).toFloat()
                val randomScaleY = random1.nextDouble(0.9, 1.1).toFloat()
                val flip = random1.nextInt(0, 2)

                val time2 = System.nanoTime()
                val random2 = Random(time2)
                val sourceIndex = random2.nextInt(0, sourceDirFiles.size)
                val angle2 = random2.nextInt(-10, 10).toFloat()
                val scale2 = random2.nextDouble(0.95, 1.05).toFloat()
                val randomScaleY2 = random2.nextDouble(0.9, 1.1).toFloat()
                val flip2 = random2.nextInt(0, 2)


                // Draws 0, 1 or 2, and only 1 triggers the color transfer below, so about one GAN
                // sample in three gets it.
                val targetRandomColor = Random.nextInt(3)

                val targetFile = targetDirFiles[targetIndex]
                val bitmap = BitmapFactory.decodeFile(targetFile.absolutePath)
                var targetBitmap = rotateAndScale(bitmap, angle, scale, randomScaleY, flip)

                // Masks use the same index as their images, so the mask lists must be aligned with
                // the image lists and at least as long. Applying the same transform keeps each
                // mask registered to its image.
                val targetMaskFile = targetMaskDirFiles[targetIndex]
                val maskBitmap = BitmapFactory.decodeFile(targetMaskFile.absolutePath)
                val targetMaskBitmap = rotateAndScale(maskBitmap, angle, scale, randomScaleY, flip)

                // Without source inputs, the source simply aliases the target sample.
                var sourceBitmap = targetBitmap
                if (isGan) {
                    val sourceFile = sourceDirFiles[sourceIndex]
                    val bitmap2 = BitmapFactory.decodeFile(sourceFile.absolutePath)
                    sourceBitmap = rotateAndScale(bitmap2, angle2, scale2, randomScaleY2, flip2)
                }

                var sourceMaskBitmap = targetMaskBitmap
                if (isGan) {
                    val sourceMaskFile = sourceMaskDirFiles[sourceIndex]
                    val maskBitmap2 = BitmapFactory.decodeFile(sourceMaskFile.absolutePath)
                    sourceMaskBitmap = rotateAndScale(maskBitmap2, angle2, scale2, randomScaleY2, flip2)
                }

                if (isGan && targetRandomColor == 1) {
                    targetBitmap = transferColor(sourceBitmap, targetBitmap, true)
                }

                if ( targetTruthBool ) {
                    // Each put writes truthSize floats at the buffer's current position and then
                    // advances it, so sample e starts at float e*truthSize.
                    batchTargetPixelsTruth.put(buildMaskedInput(targetBitmap, targetMaskBitmap, w,h), 0, truthSize)
                    if (isGan) {
                        batchSourcePixelsTruth.put(buildMaskedInput(sourceBitmap, sourceMaskBitmap, w,h), 0, truthSize)
                    }
                } else {
                    batchTargetPixelsTruth.put(bitmapToTensorBuffer(targetBitmap,w,h).floatArray, 0, truthSize)
                    if (isGan) {
                        batchSourcePixelsTruth.put(bitmapToTensorBuffer(sourceBitmap,w,h).floatArray, 0, truthSize)
                    }
                }

                // Now put the rotated and scaled image in the batch array
                batchTargetPixels.put(bitmapToTensorBuffer(targetBitmap,w,h).floatArray, 0, faceSize)
                if (isGan) {
                    batchSourcePixels.put(bitmapToTensorBuffer(sourceBitmap,w,h).floatArray,0, faceSize)
                }

            }


            val input = HashMap<String, Any>().apply {
                // Rewinding resets each position to zero so the interpreter reads the batch from
                // its first sample.
                batchTargetPixels.rewind()
                batchTargetPixelsTruth.rewind()
                put("target_train", batchTargetPixels)
                put("target_truth", batchTargetPixelsTruth) // Target image
                if (isGan) {
                    batchSourcePixels.rewind()
                    batchSourcePixelsTruth.rewind()
                put("source_train", batchSourcePixels)
                    put("source_truth", batchSourcePixelsTruth) // Source image
                }
            }

            // Prepare output buffer
            val outputMap = HashMap<String, Any>()
            // Each loss output holds one float per batch sample, and the b outputs are bound only
            // when the model has source inputs.
            val outputLossSrc = FloatBuffer.allocate(batchSize) ; val outputLossSrc2 = FloatBuffer.allocate(batchSize)
            val outputLossDst = FloatBuffer.allocate(batchSize) ; val outputLossDst2 = FloatBuffer.allocate(batchSize)

            outputMap["loss_dssim_a"] = outputLossSrc
            outputMap["loss_mse_a"] = outputLossSrc2
            if (isGan) {
                outputMap["loss_dssim_b"] = outputLossDst
                outputMap["loss_mse_b"] = outputLossDst2
            }

            interpreter.runSignature(input, outputMap, tag) // Run the interpreter


            // Save a checkpoint every 10 iterations
            if ( (modelIndex != 0  && (modelIndex+1) % 10 == 0) ) {
                withContext(Dispatchers.IO) {
                    trainingViewModel.saveCheckpoint(faceModelId)
                }
            }


            // Reduces the per-sample losses to one batch mean before it is added to the epoch
            // list.
            val lossA = outputLossSrc.array().average().toFloat()
            lossAList.add(lossA)
            val lossA2 = outputLossSrc2.array().average().toFloat()
            lossAList2.add(lossA2)

            if (isGan) {
                val lossB = outputLossDst.array().average().toFloat()
                lossBList.add(lossB)
                val lossB2 = outputLossDst2.array().average().toFloat()
                lossBList2.add(lossB2)
            }
            val et = System.currentTimeMillis()
            // For example, 1530 ms becomes 1.53 seconds.
            val seconds = ((et - bt) / 1000.0).toFloat()
            trainingViewModel.mutableFaceModels.value = seconds

            // Publishes the epoch mean of the dssim losses plus the epoch mean of the mse losses;
            // for example, 0.30 + 0.05 gives 0.35.
            trainingViewModel.mutableSelectedModel.value = (lossAList.average() + lossAList2.average()).toFloat()
            if (isGan) {
                trainingViewModel.mutableProgressText.value =  (lossBList.average() + lossBList2.average()).toFloat()
            }


            // Random.nextInt throws when sourceDirFiles is empty, so the source list must be
            // non-empty even when isGan is false.
            val size = sourceDirFiles.size // Pick a source sample for the previews
            val index = Random.nextInt(size) // Get a random index
            val file = sourceDirFiles[index]
            val maskFile = sourceMaskDirFiles[index]
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            val maskBitmap = BitmapFactory.decodeFile(maskFile.absolutePath)
            // Update the previews every 5 iterations
            if ( modelIndex != 0 && (modelIndex+1) % 5 == 0) {
                // The same bitmap is passed as both arguments, and the predicted_target bitmap
                // from the result map is shown beside the source sample.
                val output = inferPredictedBitmap(interpreter, bitmap, bitmap)
                val outputBitmap = output["predicted_target"] as Bitmap
                var swappedBitmap = outputBitmap
                if (useMaskForPreviews) {
                    swappedBitmap = blendSwappedFace(bitmap, outputBitmap, maskBitmap, listOf(5,.98f,0))
                }
                var sourcePreview = bitmap
                if (useMaskForPreviews) {
                    sourcePreview = blendSwappedFace(bitmap, bitmap, maskBitmap, listOf(5,.98f,0))
                }
                trainingViewModel.trainingStatus.value = sourcePreview
                trainingViewModel.trainingPreview.value = swappedBitmap
            }

            // The run's iteration index, counted on over the epochs.
            trainingViewModel.iterationCount.value = epochIndex * iterations + modelIndex
            trainingViewModel.trainingProgress.value = Pair(modelIndex + 1, iterations)

        }
        // Also reached after a stop request breaks the iteration loop, so stopping mid-epoch still
        // saves before the next epoch check exits.
        val saveModelWeights = trainingViewModel.saveCheckpoint(faceModelId)
        // A failed save returns at once, skipping the completion state set below.
        if (!saveModelWeights) { // return failure
            trainingViewModel.isTraining.value = false
            trainingViewModel.stopRequested.value = false
            trainingViewModel.trainingError.value = false
            trainingViewModel.errorMessage.value = ("Unable to save weights")
            return
        }

    }


    // finished training, show the completed status
    trainingViewModel.isTraining.value = false
    // Reached only after all epochs finish or a stop request ends them, with every epoch-end save
    // having succeeded.
    trainingViewModel.stopRequested.value = false
    trainingViewModel.trainingError.value = false
    trainingViewModel.lossValue.value = true

}
