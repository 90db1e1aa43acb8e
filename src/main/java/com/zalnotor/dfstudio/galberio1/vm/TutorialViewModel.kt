/*
 * Application-scoped ViewModel that only holds an observable step value, which stays null until
 * something sets it.
 */
package com.zalnotor.dfstudio.galberio1.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class TutorialViewModel(app: Application) : AndroidViewModel(app) {

	private val _step = MutableLiveData<Any?>()
	val step: MutableLiveData<Any?> = _step

}
