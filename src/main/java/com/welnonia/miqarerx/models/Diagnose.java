/*
 * Represents a diagnosis with name, goal, plan, status, modification time and a read-only array of
 * dated notes, all parceled after the DatedModel fields. The Parcel constructor restores the
 * notes. The public constructor makes an editable instance with no creation date and null notes,
 * which writeToParcel sends as an empty array so a reader always gets a non-null array. A fixed
 * instance named "Other" is built once when the class loads.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Date;

public class Diagnose extends DatedModel {

    /**
     * The static block after this names it. The object is shared and has setters, so any change to
     * it is seen by every holder.
     */
    public static final Diagnose OTHER = new Diagnose();

    static {
        OTHER.setName("Other");
    }

    /**
     * getDisplayedName returns the title, "Active" or "Inactive", rather than the lowercase
     * constant name.
     */
    public enum Status implements IDisplayable {
        active("Active"),
        inactive("Inactive");

        public final String title;

        Status(String title) {
            this.title = title;
        }

        @Override
        public String getDisplayedName() {
            return title;
        }
    }

    public static class Note extends DatedModel {
        public final String createdBy;
        public final long modifiedAt;
        public final int modifiedBy;
        public final String content;

        /**
         * Reads createdBy, modifiedAt, modifiedBy and content in the order writeToParcel writes
         * them, after super consumes the DatedModel fields.
         */
        private Note(Parcel input) {
            super(input);
            createdBy = input.readString();
            modifiedAt = input.readLong();
            modifiedBy = input.readInt();
            content = input.readString();
        }

        @Override
        public String getDisplayedName() {
            return content;
        }

        public static final Creator<Note> CREATOR = new Creator<Note>() {
            @Override
            public Note createFromParcel(Parcel in) {
                return new Note(in);
            }

            @Override
            public Note[] newArray(int size) {
                return new Note[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(createdBy);
            dest.writeLong(modifiedAt);
            dest.writeInt(modifiedBy);
            dest.writeString(content);
        }
    }

    private String name;
    private String goal;
    private String plan;
    private Status status;
    /**
     * Gson fills this field from the modified_at key.
     */
    @SerializedName("modified_at")
    private long modifiedAt;
    public final Note[] notes;

    private Diagnose(Parcel input) {
        super(input);
        name = input.readString();
        goal = input.readString();
        plan = input.readString();
        status = (Status) input.readSerializable();
        // Notes come before modifiedAt in the stream, following the write order below rather than
        // the field declaration order.
        notes = new Note[input.readInt()];
        input.readTypedArray(notes, Note.CREATOR);
        modifiedAt = input.readLong();
    }

    public Diagnose() {
        // The cast selects the Date constructor over the Parcel one, since null fits both; the
        // creation date stays null.
        super((Date) null);
        notes = null;
    }

    public static final Creator<Diagnose> CREATOR = new Creator<Diagnose>() {
        @Override
        public Diagnose createFromParcel(Parcel in) {
            return new Diagnose(in);
        }

        @Override
        public Diagnose[] newArray(int size) {
            return new Diagnose[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(goal);
        dest.writeString(plan);
        dest.writeSerializable(status);
        // Instances from the public constructor, OTHER among them, have null notes and are written
        // with none.
        dest.writeInt(notes == null ? 0 : notes.length);
        dest.writeTypedArray(notes == null ? new Note[0] : notes, 0);
        dest.writeLong(modifiedAt);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getGoal() {
        return goal;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getPlan() {
        return plan;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String getDisplayedName() {
        return name;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for the notes of instances built by the public
        // constructor.
        return "Diagnose{" +
                "name='" + name + '\'' +
                ", goal='" + goal + '\'' +
                ", plan='" + plan + '\'' +
                ", status=" + status +
                ", notes=" + Arrays.toString(notes) +
                '}';
    }
}
