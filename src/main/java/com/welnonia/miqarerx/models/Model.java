/*
 * Base for parcelable, displayable data objects, with a nullable Integer id and a timestamp used
 * for age checks. Subclasses call Model(Parcel) and super.writeToParcel before their own fields,
 * so the id and timestamp lead every parcel. Static helpers find or delete elements by id in lists
 * and arrays, scanning from the last element.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class Model implements Parcelable, IDisplayable {
    public static final int INVALID_ID    = -1;

    protected Integer id;
    /**
     * Java serialization skips transient fields, and so does Gson by default, but the timestamp is
     * still written to and read from the Parcel.
     */
    private transient long when; //timestamp checked by expired()

    public final static ClassLoader CLASS_LOADER = Model.class.getClassLoader();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public boolean expired(long maxAge) {
        // For example, with when = 1000, a current time of 6000 and maxAge = 5000, the age of 5000
        // is not greater than the limit, so the result is false. If when was never set (0), any
        // ordinary positive maxAge gives true.
        return System.currentTimeMillis() - when > maxAge;
    }

    /**
     * Parcelling Part
     */

    protected Model(Parcel in) {
        id = (Integer) in.readSerializable();
        when = in.readLong();
    }

    protected Model() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeSerializable(id);
        dst.writeLong(when);
    }

    //=================================================================================================
    @Override
    public boolean equals(Object o) {
        // True for the same instance, or for any other Model whose id is non-null and equal. The
        // class is not compared, so a Formulary and a Facility that share id 3 count as equal.
        return super.equals(o) ? true : (o instanceof Model) ? this.id != null && this.id.equals(((Model)o).id) : false;
    }

    //=================================================================================================
    public static <M extends Model> M findById(int id, List<M> list) {
        if (null == list || list.isEmpty()) {
            return null;
        } else {
            final Integer integer = new Integer(id);

            // Scans from the end, so with duplicate ids the later element wins. An element with a
            // null id never matches, because Integer.equals(null) is false.
            for (int i = list.size() - 1; i >= 0; i--) {
                final M m = list.get(i);
                if (integer.equals(m.id)) {
                    return m;
                }
            }

            return null;
        }
    }

    public static <M extends Model> M findById(int id, M[] array) {
        if (null == array || 0 == array.length) {
            return null;
        } else {
            for (int i = array.length - 1; i >= 0; i--) {
                final M m = array[i];
                // The null check must come first, because m.id == id unboxes the Integer and would
                // throw on null.
                if (null != m.id && m.id == id) {
                    return m;
                }
            }

            return null;
        }
    }

    public static <M extends Model> void deleteById(int id, List<M> list) {
        if (null != list && !list.isEmpty()) {
            // Walking backwards lets remove(i) drop every match without skipping the element that
            // slides into the freed slot. Every element with the id is removed.
            for (int i = list.size() - 1; i >= 0; i--) {
                final M m = list.get(i);
                if (null != m.getId() && id == m.id) {
                    list.remove(i);
                }
            }
        }
    }

    @Override
    public abstract String getDisplayedName();
}
