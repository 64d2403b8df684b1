/*
 * Client side of the location service over a binder. Requests are Parcelables written field by
 * field; nested Parcelables are framed by ParcelWriter's presence flag and sent through the
 * LocationService proxy. The service answers through a StatusCallback binder, which completes or
 * fails a TaskSource. Listener transports are kept by ListenerKey, so a transport can be looked up
 * by its listener and type.
 */
package location

import android.graphics.Typeface
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import api.ListenerKey
import binder.BinderProxy
import com.google.android.gms.location.LocationRequest
import core.ListenerHolder
import features.Feature
import tasks.TaskSource

/**
 * The client of the location service: the service's features (null for an older service), the
 * listener transports by key, and the service's proxy.
 */
class LocationClient(private val remote: IBinder, private val features: Array<Feature>?) {
    /**
     * ListenerKey is a data class, so two keys match when their listeners are equal and their
     * types are the same.
     */
    val listeners = HashMap<ListenerKey, ListenerTransport>()

    fun getAvailableFeatures() = features

    /**
     * Each call makes a new proxy over the same binder.
     */
    fun getService(): Any = LocationService(remote)
}

/**
 * The location service's proxy. Transaction 59 sends an UpdateRequest, 88 a RegistrationRequest
 * with its LocationRequest and status callback.
 */
class LocationService(remote: IBinder) : BinderProxy(remote, DESCRIPTOR) {
    companion object {
        /**
         * obtainData writes this token first into every request Parcel.
         */
        const val DESCRIPTOR = "location.ILocationService"
    }
}

/**
 * The binder that carries a listener holder's updates.
 */
class ListenerTransport(val holder: ListenerHolder) : Binder()

/**
 * Completes the task source when the service answers with transaction 1: status 0 completes it,
 * any other status fails it.
 */
open class StatusCallback(val transport: ListenerTransport?, private val taskSource: TaskSource) : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Other codes go to Binder's default handling.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags)
        }
        // The status is the first int of the incoming Parcel.
        val status = data.readInt()
        if (status == 0) {
            taskSource.complete(null)
        } else {
            taskSource.completeExceptionally(IllegalStateException("Location service status $status"))
        }
        // Returning true tells the binder framework that the transaction was handled.
        return true
    }
}

/**
 * The status callback of an update request, for its transport.
 */
class UpdateCallback(taskSource: TaskSource, transport: ListenerTransport) : StatusCallback(transport, taskSource)

/**
 * Registers a transport, sent with the previous registration's transport if it replaces one.
 */
class RegistrationRequest(
    val type: Int,
    val previous: IBinder?,
    val transport: IBinder?,
    val listener: IBinder?,
    val tag: String?
) : Parcelable {
    /**
     * Returns 0 because the contents hold no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The write order is the wire order, so the reading side must read the same fields in the same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeStrongBinder(previous)
        dest.writeStrongBinder(transport)
        dest.writeStrongBinder(listener)
        dest.writeString(tag)
    }
}

/**
 * A location request with how the service is to treat it, and the oldest update it may give.
 */
class RequestSpec(
    val request: LocationRequest,
    val clients: List<String>?,
    val hidden: Boolean,
    val coarse: Boolean,
    val throttleExempt: Boolean,
    val bypass: Boolean,
    val maxUpdateAgeMillis: Long
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The request is written with ParcelWriter's presence flag, ahead of this spec's own
        // fields.
        ParcelWriter.write(dest, request)
        dest.writeStringList(clients)
        dest.writeBoolean(hidden)
        dest.writeBoolean(coarse)
        dest.writeBoolean(throttleExempt)
        dest.writeBoolean(bypass)
        dest.writeLong(maxUpdateAgeMillis)
    }
}

/**
 * Asks for updates of a request through a transport, answered through the callback.
 */
class UpdateRequest(
    val type: Int,
    val spec: RequestSpec?,
    val listener: IBinder?,
    val transport: IBinder?,
    val intentListener: IBinder?,
    val callback: IBinder?,
    val tag: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        // A null spec writes only a 0 flag, so the reader must check the flag before reading any
        // spec fields.
        ParcelWriter.write(dest, spec)
        dest.writeStrongBinder(listener)
        dest.writeStrongBinder(transport)
        dest.writeStrongBinder(intentListener)
        dest.writeStrongBinder(callback)
        dest.writeString(tag)
    }
}

object ParcelWriter {

    /**
     * Writes 0 for null, else 1 and then the value.
     */
    fun write(parcel: Parcel, value: Parcelable?) {
        // For example, null writes [0], and a value writes [1] followed by whatever its
        // writeToParcel writes.
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}

/**
 * Told of a retrieved typeface, or of the reason that the request failed.
 */
interface TypefaceCallback {
    fun onTypefaceRetrieved(typeface: Typeface?)

    fun onTypefaceRequestFailed(reason: Int)
}
