// Stand-in for Google Play services' Task (a plain stand-in, see README.md): an already finished
// result whose listeners run at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T>(private val result: T, private val error: Exception? = null) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = also { if (error == null) listener.onSuccess(result) }
    fun addOnFailureListener(listener: OnFailureListener): Task<T> = also { error?.let(listener::onFailure) }
}
