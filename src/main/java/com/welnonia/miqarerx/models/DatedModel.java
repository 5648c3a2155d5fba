/*
 * Base for models with a creation time: it parcels that time after the Model fields and orders
 * instances newest first.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;

import com.welnonia.miqarerx.utils.Utils;

import java.util.Date;

public abstract class DatedModel extends Model implements Comparable<DatedModel> {
    public final Date createdAt;

    protected DatedModel(Parcel input) {
        super(input);
        createdAt = (Date) input.readSerializable();
    }

    protected DatedModel(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getFormattedDate() {
        return Utils.dateAndTime(createdAt);
    }

    @Override
    public int compareTo(DatedModel another) {
        // The operands are swapped so sorting is descending: an item created later compares as
        // smaller and sorts ahead.
        return another.createdAt.compareTo(createdAt);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(createdAt);
    }
}
