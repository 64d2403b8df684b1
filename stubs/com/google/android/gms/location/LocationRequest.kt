// Stand-in for Play services' LocationRequest, which no registry here serves: a Parcelable with
// the fields that a caller sets, written as priority then interval.
package com.google.android.gms.location

import android.os.Parcel
import android.os.Parcelable

class LocationRequest : Parcelable {
    var priority = 0
    var intervalMillis = 0L

    override fun describeContents() = 0

    /**
     * This stub writes two plain values, unlike Play services' LocationRequest, which writes a
     * SafeParcelable layout with more fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(priority)
        dest.writeLong(intervalMillis)
    }
}
