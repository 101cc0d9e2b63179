/*
 * Carries one adjustable parameter: its range, default, current value, a 0 to 1000 slider position
 * and an enabled flag. The whole object can be written to and read from a Parcel.
 */
package com.melmelor.toupview;

import android.os.Parcel;
import android.os.Parcelable;

public class TpParam implements Parcelable {
    public static final Parcelable.Creator<TpParam> CREATOR = new Parcelable.Creator<TpParam>() {
        @Override // android.os.Parcelable.Creator
        public TpParam createFromParcel(Parcel in) {
            TpParam tpParam = new TpParam();
            tpParam.readFromParcel(in);
            return tpParam;
        }

        @Override // android.os.Parcelable.Creator
        public TpParam[] newArray(int size) {
            return new TpParam[size];
        }
    };
    public boolean able;
    public float coef;
    public int curPos;
    public int curValue;
    public int defaultValue;
    public int max;
    public int min;

    /**
     * Maps curValue onto 0..1000, where coef is the value per step and curPos is the step count.
     * Example: min 0, max 200 and curValue 50 give coef 0.2 and curPos 250. If max equals min,
     * coef is 0 and the float division gives infinity or NaN, which the int cast turns into
     * Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
     */
    public int updateCurPos() {
        this.coef = (this.max - this.min) / 1000.0f;
        this.curPos = (int) ((this.curValue - this.min) / this.coef);
        return this.curPos;
    }

    @Override
    public String toString() {
        return "TpParam{imin=" + this.min + ", imax=" + this.max + ", idefault=" + this.defaultValue + ", icurPos=" + this.curPos + ", icurValue=" + this.curValue + ", fcoef=" + this.coef + ", bisAble=" + this.able + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel exactly, because Parcel values are read back
        // by position.
        dest.writeInt(this.min);
        dest.writeInt(this.max);
        dest.writeInt(this.defaultValue);
        dest.writeInt(this.curPos);
        dest.writeInt(this.curValue);
        dest.writeFloat(this.coef);
        dest.writeBoolean(this.able);
    }

    public void readFromParcel(Parcel in) {
        this.min = in.readInt();
        this.max = in.readInt();
        this.defaultValue = in.readInt();
        this.curPos = in.readInt();
        this.curValue = in.readInt();
        this.coef = in.readFloat();
        this.able = in.readBoolean();
    }
}
