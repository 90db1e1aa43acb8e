/*
 * Handles snapshot results in two modes picked by kind. Kind 0 registers a PurchaseListener on a
 * Firestore snapshot and keeps what that call returns in a shared Ref. Other kinds show the user's
 * queue status on TabNavigationHome: the position, the queue's total, the queue name and an
 * estimated wait in hours.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.graphics.Color
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import java.io.Serializable
import kotlin.jvm.internal.Ref

class JobSetupSnapshotHandler(
    private val ownerRef: Any?,
    private val other: Any?,
    private val data: Serializable?,
    private val kind: Int
) : Function1<Any?, Unit> {

    override operator fun invoke(snapshot: Any?) {
        when (kind) {
            0 -> {
                snapshot as com.google.firebase.firestore.DocumentReference

                // The ObjectRef is shared with whoever built this handler, so the value written to
                // element here is visible to them.
                val userPurchasesWithCreditsRefListener = ownerRef as Ref.ObjectRef<Any?>

                val faceset = other as JobSetupTabFaceset
                val facesetId = data as String

                userPurchasesWithCreditsRefListener.element =
                    snapshot.addSnapshotListener(PurchaseListener(faceset, userPurchasesWithCreditsRefListener, facesetId, 0))



            }
            else -> {
                snapshot as com.google.firebase.firestore.DocumentSnapshot
                val owner = ownerRef as TabNavigationHome
                // This maps queue names to their sizes. The large video types add largeQueue and
                // largeQueue2 with !!, so both keys must exist for those types.
                val queueTypes = data as HashMap<String, Int>

                // Without the tab's view nothing is updated, not even the not-in-queue message.
                if (owner.view != null) {
                    var position = 0
                    // Any failure reading or parsing queuedPosition leaves position at 0, which is
                    // then shown as not being in the queue.
                    try {
                        position = snapshot.get("queuedPosition").toString().toInt()
                    } catch (e: Exception) {
                        e.message

                    }
                    if (position != 0) {

                        // other holds the job record, and its uploadType picks which card to
                        // colour and which queue name to show.
                        val next88Info = other as com.google.firebase.firestore.DocumentSnapshot
                        val type = next88Info.get("uploadType").toString()
                        var after = ""
                        // Each known type colours its card, writes the position over that queue's
                        // total (for example 3/12) and yields the queue name. An unknown type
                        // changes no card and yields an empty name.
                        after = when (type) {
                            "singleVideoSmall" -> {
                                (owner.binding.fourthCard as CardView).setCardBackgroundColor(Color.parseColor("#23A635"))
                                (owner.binding.smallQueueText as TextView).text = "$position/${queueTypes["smallQueue"]}"
                                "Small Video Queue"
                            }
                            "singleVideo" -> {
                                (owner.binding.thirdCard as CardView).setCardBackgroundColor(Color.parseColor("#23A635"))
                                (owner.binding.largeQueueText as TextView).text = "$position/${queueTypes["largeQueue"]!! + queueTypes["largeQueue2"]!!}"
                                "Large Video Queue"
                            }
                            "singleVideoLarge" -> {
                                (owner.binding.thirdCard as CardView).setCardBackgroundColor(Color.parseColor("#23A635"))
                                (owner.binding.largeQueueText as TextView).text = "$position/${queueTypes["largeQueue"]!! + queueTypes["largeQueue2"]!!}"
                                "Large Video Queue"
                            }
                            "multipleImage" -> {
                                (owner.binding.secondCard as CardView).setCardBackgroundColor(Color.parseColor("#23A635"))
                                (owner.binding.imageQueueText as TextView).text = "$position/${queueTypes["imageQueue"]}"
                                "Image Queue"
                            }
                            else -> {
                                ""
                            }
                        }


                        // The hours grow linearly with position. singleVideoSmall at 15 gives
                        // 15*4/60 + 4/30 ≈ 1.13, singleVideo at 7 gives 7*3/7 + 1 = 4.0,
                        // singleVideoLarge at 7 gives 5.0, and multipleImage at 24 gives 1 + 4/30
                        // ≈ 1.13.
                        val estimatedQueueTime = when (type) {
                            "singleVideoSmall" -> {
                                (position.toDouble() * (4.0 / 60.0)) + 4.0 / 30.0
                            }
                            "singleVideo" -> {
                                (position * 3.0 / 7.0) + 1.0
                            }
                            "singleVideoLarge" -> {
                                (position * 3.0 / 7.0) + 2.0
                            }
                            "multipleImage" -> {
                                (position.toDouble() * (1.0 / 24.0)) + 4.0 / 30.0
                            }
                            else -> {
                                0.0
                            }
                        }

                        // %.1f rounds to one decimal in the default locale, so 1.13 prints as 1.1,
                        // and some locales use a comma as the separator.
                        val formattedEstimatedQueueTime = String.format("Estimated queue time: %.1f hours", estimatedQueueTime)
                        (owner.binding.statusText as TextView).text =
                            "Your queue position: $position in $after\n$formattedEstimatedQueueTime"
                    } else {
                        (owner.binding.statusText as TextView).text =
                            "You are not in the queue. Submit a job to enter the queue."

                    }
                }


            }
        }
    }
}
