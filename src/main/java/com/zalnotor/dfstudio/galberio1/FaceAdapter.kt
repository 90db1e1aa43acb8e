/*
 * Supplies one of three item sets, fixed by the constructor: faceset and face model cards for
 * FaceSetEditor, extracted face images from local files with selection colouring, or named rows
 * with a delete button for V5TaskSelectionActivity. getItemCount counts items, onCreateViewHolder
 * creates the holder, and onBindViewHolder fills it, casting holder and data by the same type, so
 * the three must stay in step. Legacy faceset counts arrive asynchronously through
 * SuccessListener, OffsetListResultHandler and showListing.
 */
package com.zalnotor.dfstudio.galberio1

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.auth.ClickHandler as AuthClickHandler
import app.faceset.ClickHandler
import app.faceset.FacesetItem
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.signature.ObjectKey
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.FailureListener
import com.zalnotor.dfstudio.galberio1.v5.ItemViewHolder
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import faceset.FaceSetUtils
import java.io.File
import app.util.AppUtils

class FaceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Types 0 and 1 cast this back to FaceSetEditor, so they must come from a FaceSetEditor
     * constructor.
     */
    val activity: AppCompatActivity
    /**
     * Set once by the constructor; picks the branch in a, f and h.
     */
    val type: Int
    /**
     * A List for types 0 and 1; for type 2 the object passed as faceSetList, from which the list
     * is read each time.
     */
    val selectedFaceSet: Any?

    // Finished legacy faceset counts by facesetId, shown again when a card is rebound
    private val extractedCounts = HashMap<Any?, Int>()

    constructor(
        faceSetEditor: FaceSetEditor,
        extractedFaces: ArrayList<IaeExtractedFace>
    ) : super() {
        // An ArrayList of IaeExtractedFace picks this constructor over the List<Any> one, as the
        // more specific overload.
        this.type = 1
        this.activity = faceSetEditor
        this.selectedFaceSet = extractedFaces
    }

    constructor(
        v5TaskSelectionActivity: V5TaskSelectionActivity,
        faceSetList: MutableLiveData<MutableList<String>>?
    ) : super() {
        this.type = 2
        this.activity = v5TaskSelectionActivity
        this.selectedFaceSet = faceSetList
    }

    constructor(faceSetEditor: FaceSetEditor, legacyFaceSetList: List<Any>) : super() {
        // Any other List with a FaceSetEditor gives type 0, whose elements must each be a
        // FacesetItem or a FaceModel.
        this.type = 0
        this.activity = faceSetEditor
        this.selectedFaceSet = legacyFaceSetList
    }

    /**
     * Types 0 and 1 count the stored list; other types count the list read from the holder,
     * reporting 0 while it is null.
     */
    override fun getItemCount(): Int {
        when (type) {
            0 -> return (selectedFaceSet as List<*>).size
            1 -> return (selectedFaceSet as List<*>).size
            else -> {
                val facesList = (selectedFaceSet as MutableLiveData<MutableList<String>>).value
                return if (facesList != null) facesList.size else 0
            }
        }
    }

    /**
     * The holder cast in each branch must match the class h created for that type, or a
     * ClassCastException follows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (type == 0) {
            val faceSetVH = holder as FaceSetViewHolder
            val itemData = (selectedFaceSet as List<*>).get(position)
            // Anything that is not a FacesetItem is cast to FaceModel, so an element of another
            // class throws here.
            val data = (if (itemData is FacesetItem) itemData else itemData as FaceModel)
            val isFaceModel = data is FaceModel
            val editor = activity as FaceSetEditor
            val itemView = faceSetVH.itemView
            val coverImage = faceSetVH.coverImage
            val countText = faceSetVH.countText
            val nameText = faceSetVH.nameText
            val cardView = faceSetVH.cardView
            if (isFaceModel) {
                val item = data as FaceModel
                nameText.text = item.faceModelName
                countText.text = item.extractedFacesCount.toString()

                FaceSetUtils.loadFaceModelThumbnail(editor, coverImage, item.faceModelId, item.isPretrain)

                // Highlight selection for model
                if (item.faceModelId == editor.faceModelId) {
                    // Only the model whose id equals editor.faceModelId is drawn green; every
                    // other card is set transparent, so a highlight from an earlier bind does not
                    // linger.
                    if (cardView.cardBackgroundColor.defaultColor != R.color.green) {
                        cardView.setCardBackgroundColor(editor.getColor(R.color.green))
                    }
                } else {
                    if (cardView.cardBackgroundColor.defaultColor != R.color.transparent) {
                        cardView.setCardBackgroundColor(editor.getColor(R.color.transparent))
                    }
                }

                itemView.setOnClickListener(ClickHandler(faceSetVH, this, item, 4))
            } else {
                // Legacy faceset (FacesetItem)
                val item = data as FacesetItem
                nameText.text = item.facesetName

                // List the extracted faces only once per item
                if (!item.usableInJob) {
                    // The flag is set before any listing starts, so binding this position again
                    // while a request runs starts no second listing; it is set even when user is
                    // null, and then this item's count is never requested.
                    item.usableInJob = true
                    countText.text = "" // Clear previous data
                    val item = (selectedFaceSet as List<*>).get(position) as FacesetItem

                    val user = FirebaseAuth.getInstance().currentUser
                    if (user != null) {
                        val storageRef =
                            FirebaseStorage.getInstance().reference.child("/users/" + user.uid + "/facesets/" + item.facesetId + "/extracted")

                        // Nothing is written here; SuccessListener hands the first result's count
                        // to showListing, which continues while the result's c is non-null. Only
                        // the follow-up requests carry a failure listener.
                        storageRef.list(1000).addOnSuccessListener(SuccessDispatcher(0, SuccessListener(this, storageRef, faceSetVH, position)))
                    }
                } else {
                    val count = extractedCounts[item.facesetId]
                    countText.text = if (count != null) String.format("Extracted: %s", count) else ""
                }

                // Highlight selection for legacy faceset
                if (item.facesetId == editor.faceModelId) {
                    // Same rule as for models: the legacy faceset whose facesetId equals
                    // editor.faceModelId is the selected one.
                    if (cardView.cardBackgroundColor.defaultColor != R.color.green) {
                        cardView.setCardBackgroundColor(editor.getColor(R.color.green))
                    }
                } else {
                    if (cardView.cardBackgroundColor.defaultColor != R.color.transparent) {
                        cardView.setCardBackgroundColor(editor.getColor(R.color.transparent))
                    }
                }

                // Unlike the count, the cover is requested on every bind.
                val user = FirebaseAuth.getInstance().currentUser
                if (user == null) {
                    coverImage.setImageBitmap(null) // Clear cover too
                } else {
                    val facesetId = item.facesetId
                    // Each faceset's cover sits beside its extracted folder under this fixed name.
                    val jobName = "__cover.jpg"

                    val storageRef =
                        FirebaseStorage.getInstance().reference.child("/users/" + user.uid + "/facesets/" + facesetId + "/" + jobName)
                    Glide.with(editor).load(storageRef).into(coverImage)
                }

                itemView.setOnClickListener(ClickHandler(faceSetVH, this, item, 5))
            }
        } else if (type == 1) {
            val faceVH = holder as FaceViewHolder
            val extractedFaces = selectedFaceSet as List<IaeExtractedFace>
            val iAEExtractedFace = extractedFaces.get(position)
            // File name without its 4-character extension
            val faceFileName = iAEExtractedFace.faceFileName
            // Example: "face_0012.jpg" (13 characters) gives endIndex 9 and label "face_0012"; a
            // name shorter than four characters gives a negative index, clamped to 0, so the label
            // is empty.
            val endIndex = faceFileName.length - 4
            val startIndex = 0
            val startIndex2 = if (endIndex < 0) 0 else endIndex
            if (startIndex2 < 0) {
                throw IllegalArgumentException(
                    "Requested character count " + startIndex2 + " is less than zero.".toString()
                )
            }
            val resultBuilder =
                (if ((startIndex2 > faceFileName.length)) faceFileName.length else startIndex2)
            faceVH.label.setText(faceFileName.substring(startIndex, resultBuilder))
            val editor = activity as FaceSetEditor
            // Faces live at filesDir/faceSets/<faceModelId>/<faceFileName>; an optional mask with
            // the same file name sits in the mask subfolder.
            val file = File(File(editor.getFilesDir(), "faceSets"), editor.faceModelId)
            val maskDir = File(file, "mask")
            val file2 = File(file, iAEExtractedFace.faceFileName)

            val file3 = File(maskDir, iAEExtractedFace.faceFileName)
            val imgView = faceVH.image
            // Only when a mask exists are the images decoded here, synchronously on the calling
            // thread; otherwise Glide loads the plain file.
            if (file3.exists()) {
                val bitmap = BitmapFactory.decodeFile(file2.getAbsolutePath())
                if (bitmap == null) {
                    imgView.setImageBitmap(null) // Clear if no original image
                } else {

                    val mask =
                        BitmapFactory.decodeFile(file3.getAbsolutePath())
                    if (mask == null) {
                        imgView.setImageBitmap(bitmap) // Show original if no mask
                    } else {
                        // The original bitmap is passed as both image inputs together with the
                        // mask, and the blended result is shown instead of the plain image.
                        val blendParams = listOf(5, 1.0f, 0)
                        val edgeAlpha =
                            AppUtils.blendSwappedFace(bitmap, bitmap, mask, blendParams)
                        imgView.setImageBitmap(edgeAlpha)
                    }
                }
            } else {
                // The file's modification time keys the cache, so changed faces reload
                val requestManager = Glide.with(editor)
                val glideRequest = requestManager.`as`(
                    Drawable::class.java
                ).load(file2)
                (glideRequest.signature(ObjectKey(file2.lastModified())) as RequestBuilder<*>).into(imgView)
            }
            // Selection comes from editor.selectedFaces keyed by faceIndex: selected cards get
            // opaque #58B164, others the same colour with alpha 00, which is fully transparent;
            // the colour is written only when it differs.
            if (editor.selectedFaces.containsKey(iAEExtractedFace.faceIndex)) {
                if (faceVH.card.cardBackgroundColor.defaultColor != Color.parseColor(
                        "#58B164"
                    )
                ) {
                    faceVH.card.setCardBackgroundColor(Color.parseColor("#58B164"))
                }
            } else {
                if (faceVH.card.cardBackgroundColor.defaultColor != Color.parseColor(
                        "#0058B164"
                    )
                ) {
                    faceVH.card.setCardBackgroundColor(Color.parseColor("#0058B164"))
                }
            }

            faceVH.itemView.setOnClickListener(ClickHandler(faceVH, this, iAEExtractedFace, 6))
        } else {
            // A null list or null entry leaves the holder untouched, keeping any text and click
            // listener set on an earlier bind.
            val childViewHolder = holder as ItemViewHolder
            val facesList =
                (selectedFaceSet as MutableLiveData<MutableList<String>>).value
            if (facesList != null) {
                val item = facesList[position]
                if (item != null) {
                    childViewHolder.faceName.setText(item)
                    childViewHolder.deleteBtn.setOnClickListener(AuthClickHandler(this, 5))
                }
            }
        }
    }

    /**
     * Creates the class that f casts to for each type: FaceSetViewHolder for 0, FaceViewHolder for
     * 1, ItemViewHolder otherwise. The parent is passed but the view is not attached to it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (type == 0) {
            val view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.v5_facest_select_grid, parent, false)
            return FaceSetViewHolder(view)
        } else if (type == 1) {
            val view2 = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.extracted_face_grid, parent, false)
            return FaceViewHolder(view2)
        } else {
            val view3 = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_audio_item, parent, false)
            return ItemViewHolder(view3)
        }
    }

    // Counts the extracted faces page by page; shows the total once no page token is left
    fun showListing(
        extractedFacesCount: Int,
        firebaseStorageRef: StorageReference,
        resumeFrom: String?,
        holderC: FaceSetViewHolder,
        position: Int
    ) {
        // A null resumeFrom ends the chain, so the count passed in is already the total over all
        // results.
        if (resumeFrom == null) {
            val countedItem = (selectedFaceSet as? List<*>)?.getOrNull(position) as? FacesetItem
            if (countedItem != null) {
                extractedCounts[countedItem.facesetId] = extractedFacesCount
            }
            holderC.countText.setText(String.format("Extracted: %s", extractedFacesCount))
            return
        }
        // Otherwise another request continues from resumeFrom. Example: first result 1000 items
        // with c set, second 234 items with c null, so the text reads "Extracted: 1234".
        val task = firebaseStorageRef.list(1000, resumeFrom)
        val resultHandler = OffsetListResultHandler(extractedFacesCount, this, firebaseStorageRef, holderC, position)
        task.addOnSuccessListener(SuccessDispatcher(1, resultHandler))
            .addOnFailureListener(FailureListener(3))
    }
}
