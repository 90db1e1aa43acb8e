/*
 * Holds the state of the announcement screen so that it survives activity recreation: the list,
 * its adapter and layout manager, and three Boolean signals. Each signal is a MutableLiveData that
 * ActionCallback writes to, exposed through a read-only LiveData that refers to the same object
 * and is observed by the activity.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager

class AnnouncementViewModel : AndroidViewModel {


    val newItemsSignal: MutableLiveData<Boolean>
    val newItems: LiveData<Boolean>

    val emptySignal: MutableLiveData<Boolean>
    val isEmpty: LiveData<Boolean>

    val loadErrorSignal: MutableLiveData<Boolean>
    val loadError: LiveData<Boolean>


    /**
     * Starts as an empty list rather than null, so the non-null assertions in ActionCallback hold
     * before the first load.
     */
    val announcements = MutableLiveData<MutableList<Any>>(mutableListOf())

    /**
     * Shares the same LiveData as the list, so rows reflect whatever ActionCallback has added.
     */
    val adapter: MessageListAdapter = MessageListAdapter(announcements, 0)
    val layoutManager = GridLayoutManager(getApplication<Application>(), 1)


    constructor(application: Application) : super(application) {
         newItemsSignal=  MutableLiveData<Boolean>()
         newItems = newItemsSignal

         emptySignal=  MutableLiveData<Boolean>()
         isEmpty = emptySignal

         loadErrorSignal = MutableLiveData<Boolean>()
         loadError = loadErrorSignal
    }

}
