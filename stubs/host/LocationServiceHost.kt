// Stand-in for the Play services location service, a host that can't be had here: a Binder that
// takes transactions 59 (an update request) and 88 (a registration with its request and status
// callback), reads back what the client wrote, keeps each registration, and answers status 0
// through the callback binder that came with it.
package host

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import location.LocationService

class LocationServiceHost : Binder() {
    class Registration(
        val code: Int,
        val previous: IBinder?,
        val transport: IBinder?,
        val tag: String?,
        val priority: Int,
        val intervalMillis: Long
    )

    val registrations = ArrayList<Registration>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 59 && code != 88) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(LocationService.DESCRIPTOR)
        data.readInt()
        data.readInt()
        val callback: IBinder?
        if (code == 88) {
            val previous = data.readStrongBinder()
            val transport = data.readStrongBinder()
            data.readStrongBinder()
            val tag = data.readString()
            data.readInt()
            registrations.add(Registration(code, previous, transport, tag, data.readInt(), data.readLong()))
            callback = data.readStrongBinder()
        } else {
            data.readInt()
            data.readInt()
            val priority = data.readInt()
            val interval = data.readLong()
            data.createStringArrayList()
            repeat(4) { data.readBoolean() }
            data.readLong()
            data.readStrongBinder()
            val transport = data.readStrongBinder()
            data.readStrongBinder()
            callback = data.readStrongBinder()
            registrations.add(Registration(code, null, transport, data.readString(), priority, interval))
        }
        /**
         * Every accepted transaction is answered with status 0 whatever it carried, whereas Play
         * services' location service can answer with a failure.
         */
        val answer = Parcel.obtain()
        answer.writeInt(0)
        callback!!.transact(1, answer, null, FLAG_ONEWAY)
        answer.recycle()
        return true
    }
}
