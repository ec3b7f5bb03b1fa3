// Stand-in for Google Play services' Task (not served by Maven Central): only the members that the
// app's OCR calls. A task completes once; its listeners run on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> {
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val onSuccess = mutableListOf<OnSuccessListener<T>>()
    private val onFailure = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        synchronized(lock) { onSuccess += listener; if (done) deliver() }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        synchronized(lock) { onFailure += listener; if (done) deliver() }
        return this
    }

    internal fun complete(value: T?, failure: Exception?) {
        synchronized(lock) {
            if (done) return
            done = true; result = value; error = failure
            deliver()
        }
    }

    /** Posts the outcome to every listener added so far, each once. */
    private fun deliver() {
        val failure = error
        if (failure != null) {
            val listeners = onFailure.toList().also { onFailure.clear() }
            main.post { listeners.forEach { it.onFailure(failure) } }
        } else {
            @Suppress("UNCHECKED_CAST") val value = result as T
            val listeners = onSuccess.toList().also { onSuccess.clear() }
            main.post { listeners.forEach { it.onSuccess(value) } }
        }
    }
}
