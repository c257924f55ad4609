/*
 * Stand-in for the Beacon class of the android-beacon-library, which no registry here serves.
 * It holds what a ranging scan measured (the estimated distance in meters and the RSSI) with
 * only the members that the library calls; the scanner's side makes one with the constructor.
 */
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

public class Beacon implements Parcelable {

    private final double distance;
    private final int rssi;

    public Beacon(double distance, int rssi) {
        this.distance = distance;
        this.rssi = rssi;
    }

    /**
     * Fixed here; the library's Beacon derives it from RSSI and txPower.
     */
    public double getDistance() {
        return distance;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(distance);
        out.writeInt(rssi);
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in.readDouble(), in.readInt());
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
