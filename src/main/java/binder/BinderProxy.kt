/*
 * Sends one-way transactions to a remote binder and writes the interface token into each request
 * first.
 */
package binder

import android.os.IBinder
import android.os.Parcel

/**
 * The client side of a remote interface. obtainData() gives a Parcel that already carries the
 * interface token, and transactOneway sends it without waiting for an answer and recycles it.
 */
open class BinderProxy(private val remote: IBinder, private val descriptor: String) {

    fun obtainData(): Parcel {
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    fun transactOneway(code: Int, data: Parcel) {
        try {
            // A one-way call has no reply Parcel and returns without waiting for the remote side.
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            // Runs even when transact throws, so data must not be used after this call.
            data.recycle()
        }
    }
}
