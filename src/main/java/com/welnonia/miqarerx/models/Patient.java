/*
 * Models patients at two levels. Patient is a name-only Profile.Simple that sorts by its displayed
 * name. Detailed is a full record holding profile, facility, allergies, notes, orders, diagnoses,
 * medication reviews and medications, with lookups over diagnoses and medications. Note is a dated
 * text entry. All three are Parcelable, and each parcel constructor reads fields in exactly the
 * order its writeToParcel writes them, with superclass fields first.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class Patient extends Profile.Simple<Patient> {
    /**
     * Restores only the Simple fields, since Patient adds no state of its own.
     */
    private Patient(Parcel input) {
        super(input);
    }


    /**
     * Orders by the full "first last" display name, case-sensitively, rather than the lowercased
     * last-plus-first key that Profile.Simple uses. "Anna Smith" therefore sorts before "Bob
     * Adams".
     */
    @Override
    public int compareTo(Patient another) {
        return getDisplayedName().compareTo(another.getDisplayedName());
    }


    /************************************************/
    /******************** Parcelable ****************/
    /************************************************/


    public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel input) {
            return new Patient(input);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };


    /************************************************/
    /******************** Detailed ******************/
    /************************************************/


    public static class Detailed extends Model {
        /**
         * The allergy list is created with the object and never reassigned, and the parcel
         * constructor fills it in place. The array fields use null for absent data instead.
         */
        public final ArrayList<Allergy> allergies = new ArrayList<>();
        public final Note[] notes;
        public final Order[] orders;
        public final Diagnose[] diagnosis;
        public final MedReviewContext medReviews;
        public MedReview.Item[] medications;

        private String phn;
        private Profile profile;
        private Facility facility;
        private transient String cachedDisplayedName;


        /**
         * Leaves every array and the review context null and the allergy list empty. Lookups that
         * walk medications or diagnosis need those fields set first.
         */
        public Detailed() {
            notes = null;
            orders = null;
            diagnosis = null;
            medReviews = null;
            medications = null;
        }


        /**
         * Scans every medication and keeps those whose diagnoseIds contain the given id, in
         * medication order. The inner break adds an item once even if the id is listed twice: with
         * medications A{1,3}, B{2} and C{3,3}, id 3 returns [A, C]. Medications must be non-null,
         * and no match returns an empty list.
         */
        public List<MedReview.Item> collectMedicationsByDiagnoseId(int diagnoseId) {
            ArrayList<MedReview.Item> items = new ArrayList<>();

            int n = medications.length;
            for (int i = 0; i < n; ++i) {
                MedReview.Item item = medications[i];

                int nj = item.diagnoseIds.length;
                for (int j = 0; j < nj; ++j) {
                    if (diagnoseId == item.diagnoseIds[j]) {
                        items.add(item);
                        break;
                    }
                }
            }

            return items;
        }


        /************************************************/
        /******************** Parceable *****************/
        /************************************************/


        private Detailed(Parcel input) {
            // Superclass fields come first, then phn, allergies, profile, facility, the three
            // counted arrays, the review context and medications, mirroring writeToParcel step for
            // step.
            super(input);
            phn = input.readString();
            input.readTypedList(allergies, Allergy.CREATOR);
            profile = input.readParcelable(CLASS_LOADER);
            facility = input.readParcelable(CLASS_LOADER);

            // A count of -1 marks a null array. Any other count sizes the array before
            // readTypedArray fills it.
            int n = input.readInt();
            if (n == -1) {
                notes = null;
            }
            else {
                notes = new Note[n];
                input.readTypedArray(notes, Note.CREATOR);
            }

            n = input.readInt();
            if (n == -1) {
                orders = null;
            }
            else {
                orders = new Order[n];
                input.readTypedArray(orders, Order.CREATOR);
            }

            n = input.readInt();
            if (n == -1) {
                diagnosis = null;
            }
            else {
                diagnosis = new Diagnose[n];
                input.readTypedArray(diagnosis, Diagnose.CREATOR);
            }

            medReviews = input.readParcelable(CLASS_LOADER);

            // a negative count means no medications were written
            try {
                medications = new MedReview.Item[input.readInt()];
                input.readTypedArray(medications, MedReview.Item.CREATOR);
            }
            catch (NegativeArraySizeException e) {
                medications = null;
            }
        }


        @Override
        public void writeToParcel(Parcel output, int flags) {
            // Null arrays are written as -1 so the constructor restores them as null rather than
            // empty.
            super.writeToParcel(output, flags);
            output.writeString(phn);
            output.writeTypedList(allergies);
            output.writeParcelable(profile, 0);
            output.writeParcelable(facility, 0);

            if (notes == null) {
                output.writeInt(-1);
            }
            else {
                output.writeInt(notes.length);
                output.writeTypedArray(notes, 0);
            }

            if (orders == null) {
                output.writeInt(-1);
            }
            else {
                output.writeInt(orders.length);
                output.writeTypedArray(orders, 0);
            }

            if (diagnosis == null) {
                output.writeInt(-1);
            }
            else {
                output.writeInt(diagnosis.length);
                output.writeTypedArray(diagnosis, 0);
            }

            output.writeParcelable(medReviews, 0);

            // store medications count at first; for null medications
            // writeTypedArray writes -1, which the reader treats as
            // no medications

            if (medications != null) {
                // writeTypedArray also writes its own length prefix, so a non-null array carries
                // its count twice. The reader consumes the first with readInt and the second
                // inside readTypedArray.
                output.writeInt(medications.length);
            }
            output.writeTypedArray(medications, 0);
        }


        @Override
        public String getDisplayedName() {
            // Built from the profile's first and last names on the first call and then reused, so
            // a later setProfile call does not change the returned value. The cache is not written
            // to the parcel, and profile must be non-null on the first call.
            if (cachedDisplayedName == null) {
                cachedDisplayedName = profile.firstName + " " + profile.lastName;
            }

            return cachedDisplayedName;
        }


        /** Returns the names of all allergies separated by a comma. */
        public String allergies() {
            // Joins names with a bare comma and no space: allergies Peanut and Latex give
            // "Peanut,Latex", and an empty list gives an empty string.
            StringBuilder output = new StringBuilder();
            for (int i = 0; i != allergies.size(); ++i) {
                if (i != 0) {
                    output.append(',');
                }
                Allergy allergy = allergies.get(i);
                output.append(allergy.getName());
            }

            return output.toString();
        }


        /************************************************/
        /******************** Accessors *****************/
        /************************************************/


        public Profile getProfile() {
            return profile;
        }

        public void setProfile(Profile value) {
            profile = value;
        }

        public Facility getFacility() {
            return facility;
        }

        public void setFacility(Facility value) {
            facility = value;
        }

        public String getPhn() {
            return phn;
        }

        public void setPhn(String value) {
            phn = value;
        }

        public Diagnose findDiagnoseById(int diagnoseId) {
            return Model.findById(diagnoseId, diagnosis);
        }

        public Diagnose findDiagnoseByName(String name) {
            // The search term is lowercased and trimmed, but each diagnosis name is only
            // lowercased. So " Asthma " matches a diagnose named "ASTHMA" but not one named
            // "Asthma " with a trailing space. Returns the first match or null if none; diagnosis
            // must be non-null.
            name = name.toLowerCase().trim();
            for (int i = 0; i < diagnosis.length; ++i) {
                Diagnose diagnose = diagnosis[i];
                if (diagnose.getName().toLowerCase().equals(name)) {
                    return diagnose;
                }
            }

            return null;
        }


        /************************************************/
        /******************** Parceable *****************/
        /************************************************/


        public static final Parcelable.Creator<Detailed> CREATOR = new Parcelable.Creator<Detailed>() {
            @Override
            public Detailed createFromParcel(Parcel input) {
                return new Detailed(input);
            }

            @Override
            public Detailed[] newArray(int size) {
                return new Detailed[size];
            }
        };


        /************************************************/
        /******************** Debugging *****************/
        /************************************************/


        @Override
        public String toString() {
            // Includes the cached display name, which stays null until getDisplayedName has run
            // once.
            return "Detailed{" +
                    "phn='" + phn + '\'' +
                    ", allergies=" + allergies +
                    ", profile=" + profile +
                    ", facility=" + facility +
                    ", notes=" + Arrays.toString(notes) +
                    ", orders=" + Arrays.toString(orders) +
                    ", diagnosis=" + Arrays.toString(diagnosis) +
                    ", medReviews=" + medReviews +
                    ", medications=" + Arrays.toString(medications) +
                    ", cachedDisplayedName='" + cachedDisplayedName + '\'' +
                    '}';
        }
    }


    /************************************************/
    /******************** Notes *********************/
    /************************************************/


    public static class Note extends DatedModel {
        private String content;


        /**
         * Reads the dated base fields first, then the content string, matching writeToParcel.
         */
        private Note(Parcel input) {
            super(input);
            content = input.readString();
        }


        /************************************************/
        /******************** Accessors *****************/
        /************************************************/


        @Override
        public String getDisplayedName() {
            // The note text itself serves as its displayed name.
            return content;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String value) {
            content = value;
        }


        /************************************************/
        /******************** Parceable *****************/
        /************************************************/


        @Override
        public void writeToParcel(Parcel output, int flags) {
            super.writeToParcel(output, flags);
            output.writeString(content);
        }


        public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
            @Override
            public Note createFromParcel(Parcel input) {
                return new Note(input);
            }

            @Override
            public Note[] newArray(int size) {
                return new Note[size];
            }
        };
    }
}
