/*
 * Edits the prescription details for one drug: quantity, refills, dosage, duration, administration
 * flags, note and diagnose. It edits either a new item built from the drug product in the intent
 * or an existing order item from the intent. The Add or Save menu action runs done, which
 * validates the inputs, builds an Order.Item and takes one of four paths: edit an existing item,
 * create a new order, add the item to an existing order, or hand the item straight back to the
 * caller. The three server paths close the screen only when their matching onEvent handler runs.
 * Choosing the last spinner entry opens a custom-value dialog. The diagnose is picked in another
 * activity and, along with the custom-value lists, is kept across recreation.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.OrderCreatedEvent;
import com.welnonia.miqarerx.events.OrderItemCreatedEvent;
import com.welnonia.miqarerx.events.OrderItemEditedEvent;
import com.welnonia.miqarerx.fragments.dialog.AddCustomDialogFragment;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Drug;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.OrderStatus;
import com.welnonia.miqarerx.models.OrderWrapperRequest;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;

import java.util.ArrayList;

public class PrescriptionActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, AddCustomDialogFragment.Listener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request code used to recognise the diagnose chooser's result in onBaseActivityResult.
     */
    private static final int RC_DIAGNOSE = 1000;
    /**
     * Bundle keys for the custom-value lists, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_LIST_DOSAGE_WHEN = "list_dosage_when";
    private static final String KEY_LIST_DOSAGE_EVERY = "list_dosage_every";
    private static final String KEY_LIST_DURATION = "list_duration";

    private TextView textName;
    private TextView textComposition;
    private EditText editQty;
    private CheckBox checkRefill;
    private EditText editNumberOfRefills;

    private TextView textDiagnose;
    private EditText editDosageValue;
    private Spinner spinDosageWhen;
    private Spinner spinDosageEvery;

    private EditText editDuration;
    private Spinner spinDuration;

    private CheckBox checkAdm;
    private CheckBox checkCrushFood;
    private CheckBox checkInsulin;
    private EditText editNote;

    /**
     * State taken from the launching intent on every onCreate, including after recreation.
     */
    private Patient.Detailed patient;
    private Order order;
    private Order.Item item;
    private Drug.Product drugProduct;
    /**
     * The chosen diagnose, or null, which shows as "Other" and sets no diagnose id on the saved
     * item.
     */
    private Diagnose diagnose;
    /**
     * From the "flag.new" extra; when true and no existing item was passed, done creates a whole
     * new order for the patient.
     */
    private boolean flagNew;
    /**
     * Checked means delivery and unchecked means pick-up; it is only read on the new-order path.
     */
    private Switch prefareVia;

    /**
     * Adapters are kept so onAddCustomConfirmed can insert user-entered values into the right
     * spinner.
     */
    private ArrayAdapter<String> adapterDosageWhen;
    /**
     * Custom-value lists given to Utils.setSpinContent and saved across recreation.
     */
    private ArrayList<String> listDosageWhen;

    private ArrayAdapter<String> adapterDosageEvery;
    private ArrayList<String> listDosageEvery;

    private ArrayAdapter<String> adapterDuration;
    private ArrayList<String> listDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription);
        showBackButton();

        // On first creation the custom lists start empty; on recreation the lists and diagnose
        // come back from the bundle before the item branch below.
        if (null == savedInstanceState) {
            listDosageWhen = new ArrayList<>();
            listDosageEvery = new ArrayList<>();
            listDuration = new ArrayList<>();
        } else {
            listDosageWhen = savedInstanceState.getStringArrayList(KEY_LIST_DOSAGE_WHEN);
            listDosageEvery = savedInstanceState.getStringArrayList(KEY_LIST_DOSAGE_EVERY);
            listDuration = savedInstanceState.getStringArrayList(KEY_LIST_DURATION);
            diagnose = savedInstanceState.getParcelable("diagnose");
        }

        final Intent intent = getIntent();
        flagNew = intent.getBooleanExtra("flag.new", false);
        patient = intent.getParcelableExtra("patient");
        order = intent.getParcelableExtra("order");
        item = intent.getParcelableExtra("order.item");
        drugProduct = intent.getParcelableExtra("drug");

        textName = (TextView) findViewById(R.id.txt_drug_name);
        textComposition = (TextView) findViewById(R.id.txt_drug_composition);

        editQty = (EditText) findViewById(R.id.edit_drug_qty);
        checkRefill = (CheckBox) findViewById(R.id.checkbox_drug_refill);
        editNumberOfRefills = (EditText) findViewById(R.id.edit_drug_number_of_refills);

        findViewById(R.id.btn_prescription_diagnose).setOnClickListener(this);
        textDiagnose = (TextView) findViewById(R.id.text_prescription_diagnose);

        editDosageValue = (EditText) findViewById(R.id.edit_dosage_value);
        spinDosageWhen = (Spinner) findViewById(R.id.spinner_dosage_when);
        spinDosageEvery = (Spinner) findViewById(R.id.spinner_dosage_every);

        editDuration = (EditText) findViewById(R.id.edit_duration);
        spinDuration = (Spinner) findViewById(R.id.spinner_duration);

        checkAdm = (CheckBox) findViewById(R.id.checkbox_drug_adm_check);
        checkCrushFood = (CheckBox) findViewById(R.id.checkbox_drug_crush_food);
        checkInsulin = (CheckBox) findViewById(R.id.checkbox_drug_insulin_pre_check);
        editNote = (EditText) findViewById(R.id.edit_drug_note);

        // Registered before an existing item's refill state is applied, but visibility is also set
        // explicitly below, so the result does not rely on this listener firing.
        checkRefill.setOnCheckedChangeListener(this);

        prefareVia = (Switch) findViewById(R.id.preferred_via_switch);
        // The label follows the switch state, and the later setChecked(true) makes delivery the
        // starting choice.
        prefareVia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setText("Delivery");
                } else {
                    buttonView.setText("Pick up");
                }
            }
        });
        prefareVia.setChecked(true);

        spinDosageWhen.setOnItemSelectedListener(this);
        spinDosageEvery.setOnItemSelectedListener(this);
        spinDuration.setOnItemSelectedListener(this);

        // A new item starts with dosage, duration and refill count of 1, and no preselected
        // spinner value; the refill count stays hidden until the refill box is checked.
        if (null == item) {
            textName.setText(drugProduct.getDisplayedName());
            textComposition.setText(drugProduct.strength);
            adapterDosageWhen = Utils.setSpinContent(spinDosageWhen, R.array.dosage_when, null, listDosageWhen, this);
            adapterDosageEvery = Utils.setSpinContent(spinDosageEvery, R.array.dosage_every, null, listDosageEvery, this);
            adapterDuration = Utils.setSpinContent(spinDuration, R.array.duration_ranges, null, listDuration, this);

            editDosageValue.setText("1");
            editDuration.setText("1");
            editNumberOfRefills.setText("1");
            editNumberOfRefills.setVisibility(View.GONE);

        } else {
            // Look up the item's diagnose only if none was restored, so a choice made before
            // recreation is not overwritten by the stored one.
            if (diagnose == null) {
                diagnose = patient.findDiagnoseById(item.getDiagnoseId());
            }

            textName.setText(item.getDrugName());
            textComposition.setVisibility(View.GONE);

            checkRefill.setChecked(item.isRefill());
            if (item.isRefill()) {
                editNumberOfRefills.setText(String.valueOf(item.getNumberOfRefills()));
                editNumberOfRefills.setVisibility(View.VISIBLE);
            } else {
                editNumberOfRefills.setVisibility(View.GONE);
            }

            editDosageValue.setText(String.valueOf(item.getDosageValue()));
            // The item's stored strings are passed as the values to select.
            adapterDosageWhen = Utils.setSpinContent(spinDosageWhen, R.array.dosage_when, item.getDosageWhen(), listDosageWhen, this);
            adapterDosageEvery = Utils.setSpinContent(spinDosageEvery, R.array.dosage_every, item.getDosageEvery(), listDosageEvery, this);

            editDuration.setText(String.valueOf(item.getDurationValue()));
            adapterDuration = Utils.setSpinContent(spinDuration, R.array.duration_ranges, item.getDurationRange(), listDuration, this);

            checkAdm.setChecked(item.isAdmWithFood());
            checkCrushFood.setChecked(item.isCrushWithFood());
            checkInsulin.setChecked(item.isInsulinPreCheck());

            editQty.setText(String.valueOf(item.getQty()));
            editNote.setText(item.getNotes());

            // Items of orders no longer in draft are shown read-only; onPrepareOptionsMenu also
            // hides Save in that case.
            if (order != null && order.status != OrderStatus.draft) {
                editQty.setEnabled(false);
                editDuration.setEnabled(false);
                spinDuration.setEnabled(false);
                editDosageValue.setEnabled(false);
                spinDosageWhen.setEnabled(false);
                spinDosageEvery.setEnabled(false);
                checkRefill.setEnabled(false);
                editNumberOfRefills.setEnabled(false);
                checkAdm.setEnabled(false);
                checkCrushFood.setEnabled(false);
                checkInsulin.setEnabled(false);
                editNote.setEnabled(false);
            }
        }

        // Runs after the diagnose is restored or looked up, so the label matches it.
        processDiagnose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_LIST_DOSAGE_WHEN, listDosageWhen);
        outState.putStringArrayList(KEY_LIST_DOSAGE_EVERY, listDosageEvery);
        outState.putStringArrayList(KEY_LIST_DURATION, listDuration);
        outState.putParcelable("diagnose", diagnose);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_drug_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both actions start hidden. A new item shows Add. An existing item shows Save only for a
        // draft order; for example, an item of a non-draft order shows neither.
        MenuItem itemAdd = menu.findItem(R.id.menu_drug_add);
        MenuItem itemSave = menu.findItem(R.id.menu_drug_save);

        itemAdd.setVisible(false);
        itemSave.setVisible(false);

        if (null != this.item) {
            itemSave.setVisible(order != null && order.status == OrderStatus.draft);
        } else {
            itemAdd.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Both actions run done; a validation error is reported through process() and the
            // screen stays open.
            case R.id.menu_drug_save:
            case R.id.menu_drug_add:
                try {
                    done();
                } catch (Validator.Error e) {
                    e.process();
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_DIAGNOSE:
                // Any non-OK result clears the diagnose, so the label returns to "Other".
                if (RESULT_OK == resultCode) {
                    diagnose = data.getParcelableExtra("diagnose");
                    processDiagnose();
                } else {
                    diagnose = null;
                    processDiagnose();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prescription_diagnose:
                launchDiagnoseSelection();
                break;
            default:
                // Only the diagnose button is registered with this listener, so any other id is
                // unexpected.
                Utils.throwWtf();
                break;
        }
    }

    private void processDiagnose() {
        final String diagnoseName;
        if (diagnose == null) {
            diagnoseName = "Other";
        } else {
            diagnoseName = diagnose.getName();
        }
        textDiagnose.setText(diagnoseName);
    }

    /**
     * Checks the fields in a fixed order: quantity, duration, dosage, then the refill count. The
     * first failure throws and stops the save.
     */
    private void done() throws Validator.Error {
        final int qty = Integer.valueOf(Validator.Helper.getNotEmpty(editQty, R.string.err_valid_input_qty));
        // Quantity must be at least 1; for example, "0" is rejected on the quantity field.
        if (0 >= qty) {
            throw new Validator.SingleError(editQty, R.string.err_valid_illegal_qty);
        }

        final int durationValue = Integer.valueOf(Validator.Helper.getNotEmpty(editDuration, R.string.err_valid_input_duration_value));
        final int dosageValue = Integer.valueOf(Validator.Helper.getNotEmpty(editDosageValue, R.string.err_valid_input_dosage_value));
        final int numberOfRefills;
        // The refill count is validated only when refills are checked; otherwise 0 is stored,
        // whatever the hidden field holds.
        if (checkRefill.isChecked()) {
            numberOfRefills = Integer.valueOf(Validator.Helper.getNotEmpty(editNumberOfRefills, "Input number of refills"));
            if (0 >= numberOfRefills) {
                throw new Validator.SingleError(editNumberOfRefills, "Invalid number of refills");
            }
        } else {
            numberOfRefills = 0;
        }

        final Order.Item orderItem;
        // A new item is built from the drug product, or a new one is constructed from the existing
        // item, so the field item is not the object that is edited.
        if (item == null) {
            orderItem = new Order.Item(drugProduct);
        } else {
            orderItem = new Order.Item(item);
        }

        orderItem.setQty(qty);
        orderItem.setRefill(checkRefill.isChecked());
        orderItem.setNumberOfRefills(numberOfRefills);
        orderItem.setDosageValue(dosageValue);
        // Spinner text is stored as is, including values the user added through the custom dialog.
        orderItem.setDosageWhen(spinDosageWhen.getSelectedItem().toString());
        orderItem.setDosageEvery(spinDosageEvery.getSelectedItem().toString());
        orderItem.setDurationValue(durationValue);
        orderItem.setDurationRange(spinDuration.getSelectedItem().toString());
        orderItem.setAdmWithFood(checkAdm.isChecked());
        orderItem.setCrushWithFood(checkCrushFood.isChecked());
        orderItem.setInsulinPreCheck(checkInsulin.isChecked());
        orderItem.setNotes(editNote.getText().toString());

        if (diagnose != null) {
            orderItem.setDiagnoseId(diagnose.getId());
        }

        // Branch order decides the request. An existing item always means edit, even if flagNew is
        // set; flagNew is next, then an existing order.
        if (null != item) {
            App.content.orderItemEdit(item.getId(), orderItem);
        } else if (flagNew) {
            OrderWrapperRequest orderWrapperRequest = new OrderWrapperRequest();
            orderWrapperRequest.item = orderItem;
            orderWrapperRequest.patientId = patient.getId();
            // The preferred delivery method is sent only when a whole new order is created.
            orderWrapperRequest.preferredVia = prefareVia.isChecked() ? "delivery" : "pickup";
            App.content.orderCreate(patient.getId(), orderWrapperRequest);
        } else if (null != order) {
            App.content.orderItemCreate(order.getId(), orderItem);
        } else if (null != drugProduct) {
            // Without an order or the new flag, no request is made and the item goes back to the
            // caller under "order.item" right away.
            final Intent result = new Intent();
            result.putExtra("order.item", orderItem);
            setResult(RESULT_OK, result);
            supportFinishAfterTransition();
        }
    }

    /**
     * Server confirmation of an edit or added item closes the screen with RESULT_OK and no data.
     */
    public void onEvent(OrderItemEditedEvent event) {
        doneSuccess();
    }

    /**
     * A created order is returned with the patient, so the caller gets both.
     */
    public void onEvent(OrderCreatedEvent event) {
        final Intent in = new Intent();
        in.putExtra("order", event.order);
        in.putExtra("patient", patient);
        setResult(RESULT_OK, in);
        supportFinishAfterTransition();
    }

    public void onEvent(OrderItemCreatedEvent event) {
        doneSuccess();
    }

    private void doneSuccess() {
        setResult(RESULT_OK);
        supportFinishAfterTransition();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The last entry of each spinner lets the user add a custom value
        if (position == (parent.getAdapter().getCount() - 1)) {
            // The spinner's view id is passed as the custom type, so the confirm and cancel
            // callbacks know which spinner to update.
            AddCustomDialogFragment.newInstance(parent.getId()).show(getSupportFragmentManager(), AddCustomDialogFragment.TAG);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onAddCustomConfirmed(int customType, String customValue) {
        final ArrayAdapter<String> adapter;
        // Maps the spinner id given to the dialog back to its adapter; an unknown id is treated as
        // impossible.
        switch (customType) {
            case R.id.spinner_dosage_when:
                adapter = adapterDosageWhen;
                break;
            case R.id.spinner_dosage_every:
                adapter = adapterDosageEvery;
                break;
            case R.id.spinner_duration:
                adapter = adapterDuration;
                break;
            default:
                throw Utils.wtf();
        }
        // Inserted just before the last entry, so the add-custom entry stays last; for example,
        // with 5 entries the value goes to index 4.
        adapter.insert(customValue, adapter.getCount() - 1);
    }

    @Override
    public void onAddCustomCanceled(int customType) {
        final Spinner spinner;
        switch (customType) {
            case R.id.spinner_dosage_when:
                spinner = spinDosageWhen;
                break;
            case R.id.spinner_dosage_every:
                spinner = spinDosageEvery;
                break;
            case R.id.spinner_duration:
                spinner = spinDuration;
                break;
            default:
                throw Utils.wtf();
        }
        // On cancel the selection goes back to the first entry, so the add-custom entry is not
        // left selected and saved by done as text.
        spinner.setSelection(0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the refill checkbox uses this listener, since the switch has its own.
        if (checkRefill == buttonView) {
            editNumberOfRefills.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else {
            Utils.throwWtf();
        }
    }

    private void launchDiagnoseSelection() {
        // The patient is passed to the chooser, and its result comes back under RC_DIAGNOSE.
        final Intent intent = new Intent(this, PatientDiagnoseChooseActivity.class);
        intent.putExtra("patient", patient);
        startActivityForResult(intent, RC_DIAGNOSE);
    }

}
