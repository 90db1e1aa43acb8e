/*
 * Static holder for app-wide state that lives for the whole process. It holds three LiveData
 * objects plus fields for the Application, an AdController, two strings and two flags.
 * statusLiveData and progressLiveData start with a null value, and the plain fields start as null
 * or false.
 */
package com.zalnotor.dfstudio.utils;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import ads.AdController;

public abstract class AppState {
    public static final MutableLiveData statusLiveData = new MutableLiveData(null);
    public static final MutableLiveData progressLiveData = new MutableLiveData(null);
    public static final MutableLiveData resultLiveData = new MutableLiveData();
    public static AdController engine;
    public static Application app;
    public static boolean initialized;
    public static String label;
    public static boolean ready;
    public static String watchObjectHint;
}
