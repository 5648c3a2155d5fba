/*
 * Lays out a patient's medications for a RecyclerView as one flat list of diagnosis headers,
 * medication rows and separators. The constructor groups the medications by diagnosis id and
 * flattens the groups into listItems once; nothing here changes that list afterwards. Each
 * ListItem carries a view type that is also an index into a HolderFactory array.
 * onCreateViewHolder uses the type to pick a factory, which inflates its layout, and then calls
 * bind once; onBindViewHolder calls fill with the item. Subclasses can pass their own factory
 * array to swap the holder used for any type.
 */
package com.welnonia.miqarerx.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PatientMedicationAdapter extends RecyclerView.Adapter<PatientMedicationAdapter.Holder> {
    private final LayoutInflater layoutInflater;
    private final HolderFactory[] holderFactories;
    /**
     * Built once in the constructor. It is protected so that subclasses can map an adapter
     * position back to its item.
     */
    protected final ArrayList<ListItem> listItems = new ArrayList<>();

    public PatientMedicationAdapter(LayoutInflater layoutInflater, Patient.Detailed patient, int medReviewId) {
        this(layoutInflater, patient, DEFAULT_HOLDER_FACTORY, medReviewId);
    }

    public PatientMedicationAdapter(LayoutInflater layoutInflater, Patient.Detailed patient, HolderFactory[] holderFactories, int medReviewId) {
        this.layoutInflater = layoutInflater;
        // A null medications array leaves the list empty. Each item's diagnoseIds must be
        // non-null, since its length is read.
        if (patient.medications != null) {
            // SparseArray keeps its keys sorted, so groups come out in ascending diagnosis id
            // order rather than in medication order.
            final SparseArray<ArrayList<MedReview.Item>> diagnoseIdToGroup = new SparseArray<>();
            for (int i = 0; i < patient.medications.length; i++) {
                MedReview.Item item = patient.medications[i];
                // An item with neither diagnoseId nor diagnoseIds set goes into group 0, which is
                // shown under "Other" unless some diagnosis resolves for id 0.
                if (item.diagnoseIds.length == 0 && item.diagnoseId == 0)
                {
                    ArrayList<MedReview.Item> group = diagnoseIdToGroup.get(0);
                    if (group == null) {

                        diagnoseIdToGroup.put(0, group = new ArrayList<MedReview.Item>());
                    }
                    group.add(item);
                } else {
                    // A non-empty diagnoseIds takes precedence over diagnoseId. The item is added
                    // to the group of every id it lists, so the same medication can appear under
                    // several headers.
                    if (item.diagnoseIds.length == 0) {
                        ArrayList<MedReview.Item> group = diagnoseIdToGroup.get(item.diagnoseId);
                        if (group == null) {
                            diagnoseIdToGroup.put(item.diagnoseId, group = new ArrayList<MedReview.Item>());
                        }
                        group.add(item);
                    } else {
                        for (int j = 0; j < item.diagnoseIds.length; j++) {
                            ArrayList<MedReview.Item> group = diagnoseIdToGroup.get(item.diagnoseIds[j]);
                            if (group == null) {
                                diagnoseIdToGroup.put(item.diagnoseIds[j], group = new ArrayList<MedReview.Item>());
                            }
                            group.add(item);
                        }
                    }
                }
            }

            // Example: A with diagnoseIds {3, 5}, B with only diagnoseId 3 and C with neither give
            // groups 0:[C], 3:[A, B] and 5:[A]. These flatten to Header(0), C, Header(3), A,
            // separator, B, Header(5), A.
            for (int g = 0, n = diagnoseIdToGroup.size(); g < n; g++) {
                ArrayList<MedReview.Item> group = diagnoseIdToGroup.valueAt(g);
                int diagnoseId = diagnoseIdToGroup.keyAt(g);

                // A group whose id finds no diagnosis is titled Other. Several unmatched ids each
                // get their own Other header.
                Diagnose diagnose = patient.findDiagnoseById(diagnoseId);
                String displayName;
                if (diagnose == null) {
                    displayName = "Other";
                } else {
                    displayName = diagnose.getName();
                }

                listItems.add(new ListItem.Header(displayName));
                for (int i = 0, s = group.size(); i < s; i++) {
                    // Separators go only between medications of the same group, never directly
                    // after a header.
                    if (i != 0) {
                        listItems.add(ListItem.SEPARATOR);
                    }
                    listItems.add(new ListItem.Medication(group.get(i)));
                }
            }
        }
        this.holderFactories = holderFactories;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is used directly as an index into holderFactories, so that array needs an entry
        // for every type from 0 to TYPE_COUNT - 1.
        return listItems.get(position).type;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = holderFactories[viewType].createHolder(layoutInflater, parent);
        // bind runs once per created holder and is the place to wire listeners; fill runs on every
        // rebind.
        holder.bind(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.fill(listItems.get(position));
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * The adapter uses Holder raw, so fill gets whatever ListItem sits at the position. Each
     * subclass depends on its factory being registered only under its own item type.
     */
    public static abstract class Holder<LI extends ListItem> extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }

        public abstract void fill(LI listItem);
        public void bind(PatientMedicationAdapter adapter) {}

        public static class Header extends Holder<ListItem.Header> {
            public final TextView diagnose;

            public Header(View itemView) {
                super(itemView);
                diagnose = (TextView) itemView.findViewById(R.id.text_patient_medication_diagnose);
            }

            @Override
            public void fill(ListItem.Header listItem) {
                this.diagnose.setText(listItem.title);
            }
        }

        public static class Item extends Holder<ListItem.Medication> {
            private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM yyyy");

            public final TextView drugProductName;
            public final TextView dosage;
            public final TextView info;

            public Item(View itemView) {
                super(itemView);
                drugProductName = (TextView) itemView.findViewById(R.id.text_patient_medication_drug_product_name);
                dosage = (TextView) itemView.findViewById(R.id.text_patient_medication_dosage);
                info = (TextView) itemView.findViewById(R.id.text_patient_medication_info);
            }

            @Override
            public void fill(ListItem.Medication listItem) {
                this.drugProductName.setText(listItem.medication.drugProductName);
                this.dosage.setText(listItem.medication.dosage);
                this.info.setText(listItem.medication.info);
            }
        }
    }

    /**
     * Each value is both a ListItem.type and an index into the factory arrays; TYPE_COUNT sizes
     * those arrays.
     */
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_MEDICATION = 1;
    protected static final int TYPE_SEPARATOR = 2;
    protected static final int TYPE_COUNT = 3;

    protected static class ListItem {
        protected ListItem(int type) {
            this.type = type;
        }

        public final int type;

        /**
         * One shared instance serves every separator, since a separator carries no data.
         */
        public static final ListItem SEPARATOR = new ListItem(TYPE_SEPARATOR);

        private static class Header extends ListItem {
            public final String title;

            public Header(String diagnose) {
                super(TYPE_HEADER);
                this.title = diagnose;
            }
        }

        protected static class Medication extends ListItem {
            public final MedReview.Item medication;

            public Medication(MedReview.Item medication) {
                super(TYPE_MEDICATION);
                this.medication = medication;
            }
        }
    }

    /**
     * Filled by the static block below with one factory per type index.
     */
    protected static final HolderFactory[] DEFAULT_HOLDER_FACTORY = new HolderFactory[TYPE_COUNT];
    static {
        DEFAULT_HOLDER_FACTORY[TYPE_HEADER] = new HolderFactory(R.layout.item_patient_medication_header) {
            @Override
            public Holder createHolder(View itemView) {
                return new Holder.Header(itemView);
            }
        };

        DEFAULT_HOLDER_FACTORY[TYPE_MEDICATION] = new HolderFactory(R.layout.item_patient_medication_body) {
            @Override
            public Holder createHolder(View itemView) {
                return new Holder.Item(itemView);
            }
        };

        DEFAULT_HOLDER_FACTORY[TYPE_SEPARATOR] = new HolderFactory(R.layout.item_patient_medication_separator) {
            @Override
            public Holder createHolder(View itemView) {
                // A separator row shows only its layout, so fill has nothing to set.
                return new Holder(itemView) {
                    @Override
                    public void fill(ListItem listItem) {
                    }
                };
            }
        };
    }

    public static abstract class HolderFactory {
        public final int layoutResId;

        protected HolderFactory(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        public Holder createHolder(LayoutInflater inflater, ViewGroup viewGroup) {
            // Passing attachToRoot false lets RecyclerView attach the view itself, while the
            // parent still supplies the layout params.
            return createHolder(inflater.inflate(this.layoutResId, viewGroup, false));
        }

        public abstract Holder createHolder(View itemView);
    }
}
