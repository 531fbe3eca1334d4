/*
 * Wraps a string-to-string map so it can travel as a Parcelable Intent extra. writeMap writes the
 * map whole, and CREATOR reads it back into a fresh HashMap. The public constructor copies the
 * caller's map, so later changes to that map don't reach the parcel.
 */
package com.tordetor.goldenwallet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries a push's data map in an Intent, so that AlarmReceiver can post it later.
 */
public class MapParcel implements Parcelable {

    private final Map<String, String> map;

    public MapParcel(Map<String, String> map) {
        this.map = new HashMap<>(map);
    }

    protected MapParcel(Parcel in) {
        map = new HashMap<>();
        in.readMap(map, String.class.getClassLoader());
    }

    public Map<String, String> getMap() {
        return map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapParcel> CREATOR = new Creator<MapParcel>() {
        @Override
        public MapParcel createFromParcel(Parcel in) {
            return new MapParcel(in);
        }

        @Override
        public MapParcel[] newArray(int size) {
            return new MapParcel[size];
        }
    };
}
