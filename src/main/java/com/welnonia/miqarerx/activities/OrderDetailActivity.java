/*
 * Shows one order's detail (name, status, date, patient, optional pharmacy, doctor-signature
 * button and an item preview) and drives its follow-up screens. Data comes in through onEvent
 * callbacks: reloadOrder only asks App.content for the detailed order, and onEvent(Order.Detailed)
 * stores it, sorts its items and redraws. Sending to a pharmacy is a fixed chain: menu item,
 * preferred-via dialog (onSelected), pharmacy picker, signature screen, then
 * App.content.orderSendToPharmacy. Each choice is kept in fields and saved state so the chain
 * survives recreation. Item edits, additions, deletions and delivery scheduling end in a reload.
 * The modified flag goes back to the caller as "patient_modified".
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.OrderItemDeleteEvent;
import com.welnonia.miqarerx.events.OrderModifiedEvent;
import com.welnonia.miqarerx.events.OrderSentToPharmacyEvent;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.fragments.dialog.OrderPreferredViaDialogFragment;
import com.welnonia.miqarerx.managers.Content;
import com.welnonia.miqarerx.models.Drug;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.OrderStatus;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.models.Session;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Arrays;

public class OrderDetailActivity extends BaseActivity
        implements View.OnClickListener, View.OnLongClickListener,
        OrderPreferredViaDialogFragment.Listener {

    /**
     * Request codes are consecutive from 1000, so each child screen's result routes to exactly one
     * case in onBaseActivityResult.
     */
    private static final int RC_ITEM_EDIT = 1000;
    private static final int RC_DRUG_CHOOSE = RC_ITEM_EDIT + 1;
    private static final int RC_PHARMACY_CHOOSE = RC_DRUG_CHOOSE + 1;
    private static final int RC_DRUG_EDIT_FOR_ADDING = RC_PHARMACY_CHOOSE + 1;
    private static final int RC_SIGN = RC_DRUG_EDIT_FOR_ADDING + 1;
    private static final int RC_ORDER_CONFIRM = RC_SIGN + 1;
    private static final int RC_FULL_ITEMS = RC_ORDER_CONFIRM + 1;

    /**
     * Passed to ConfirmDialogFragment and matched again in onConfirmDialogRight to find the
     * item-delete confirmation.
     */
    private static final int DIALOG_ID_DELETE_ITEM = 1;

    private LayoutInflater inflater;

    private View llPharmacy;

    private TextView textName;
    private TextView textStatus;
    private TextView textDate;
    private TextView textPatient;
    private TextView textPharmacy;
    private TextView btnDoctorSignature;

    /**
     * Holds the preview rows drawn by previewDated.
     */
    private LinearLayout layoutItems;
    private View btnFullOrderItemsHistory;
    private View btnDrugAdd;

    /**
     * Until the first detailed order arrives this is the lighter copy from the intent. After that
     * it references the same object as detailed. The menu reads its status; processOrder reads
     * detailed.
     */
    private Order order;
    /**
     * Set true whenever a detailed order arrives, including the first load, and when the order is
     * sent. So backing out after any successful load reports true.
     */
    private boolean modified;
    /**
     * Read from the intent on every create and never saved to state.
     */
    private Patient.Detailed patient;
    /**
     * Chosen in PharmacyChooseActivity and held until the signature comes back, because
     * orderSendToPharmacy needs its id.
     */
    private Pharmacy pharmacy;
    /**
     * Chosen in the preferred-via dialog, the first step of the send chain. It is used only when
     * the signature returns.
     */
    private Order.PreferredVia preferredVia;

    // important to have detailed also
    private Order.Detailed detailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_detail);
        showBackButton();

        inflater = LayoutInflater.from(this);

        llPharmacy = findViewById(R.id.ll_order_pharmacy);
        textName = (TextView) findViewById(R.id.txt_order_name);
        textStatus = (TextView) findViewById(R.id.txt_order_state);
        textDate = (TextView) findViewById(R.id.txt_order_date);
        textPatient = (TextView) findViewById(R.id.txt_order_patient);
        textPharmacy = (TextView) findViewById(R.id.txt_order_pharmacy);
        btnDoctorSignature = (TextView) findViewById(R.id.btn_order_signature_doctor);

        layoutItems = (LinearLayout) findViewById(R.id.ll_order_detail_preview_items);
        btnFullOrderItemsHistory = findViewById(R.id.btn_full_order_items_history);
        btnDrugAdd = findViewById(R.id.btn_drug_add);

        // Only this button gets its listener here. The signature and add buttons get theirs in
        // processOrder, depending on the loaded order.
        btnFullOrderItemsHistory.setOnClickListener(this);

        Intent i = getIntent();

        patient = i.getParcelableExtra("patient");


        if (savedInstanceState == null) {
            order = i.getParcelableExtra("order");
            modified = false;
            pharmacy = null;
            detailed = null; // just for style - it is null
        } else {


            // All four restored values mirror the keys written in onSaveInstanceState.
            preferredVia = (Order.PreferredVia) savedInstanceState.getSerializable("preferred_via");
            detailed = savedInstanceState.getParcelable("order");
            // The restored state keeps only the detailed order, so order and detailed point at the
            // same object after recreation and the reload below is skipped; before the first one
            // arrived, the intent's order is reloaded.
            order = detailed != null ? detailed : (Order) i.getParcelableExtra("order");
            modified = savedInstanceState.getBoolean("patient_modified");
            pharmacy = savedInstanceState.getParcelable("pharmacy");
        }

        // With no detailed order yet, a server load is requested. Otherwise the restored one is
        // drawn directly.
        if (detailed == null)
            reloadOrder();
        else
            processOrder();
    }

    @Override
    public void onBackPressed() {

        Intent result = new Intent();
        result.putExtra("patient_modified", modified);
        // The result code is RESULT_CANCELED even after changes; the caller has to read the
        // "patient_modified" extra.
        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("preferred_via", preferredVia);
        // The detailed order is saved under "order" and may be null if it never arrived.
        outState.putParcelable("order", detailed);
        outState.putBoolean("patient_modified", modified);
        outState.putParcelable("pharmacy", pharmacy);
    }

    // menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_order_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Session session = App.content.getSession();
        // The permission checks are exclusive: a session that can process orders only ever sees
        // the send item handled here, never the schedule item.
        if (session.is(P.R_ORDER, P.A_PROCESS)) {
            MenuItem item = menu.findItem(R.id.menu_order_send_to_pharmacy);
            // The send item shows only for drafts. Before the first load, the status comes from
            // the intent's order.
            item.setVisible(order.status == OrderStatus.draft);
        } else if (session.is(P.R_DELIVERY_ORDER, P.A_CREATE)) {
            // Scheduling delivery is offered only once the order has been sent to a pharmacy.
            boolean visible = order.status == OrderStatus.sent_to_pharmacy;
            MenuItem item = menu.findItem(R.id.menu_order_schedule_for_delivery);
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_order_send_to_pharmacy:
                showPreferredViaDialog();
                break;
            case R.id.menu_order_schedule_for_delivery:
                launchOrderScheduleForDeliveryActivity();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        // The signature button is matched by its runtime id. Preview rows share R.id.ll_dated_root
        // and carry their Order.Item as the view tag.
        if (viewId == btnDoctorSignature.getId()) {
            launchSignViewActivity(order.getId(), Content.SignatureType.doctor);
        } else if (viewId == btnDrugAdd.getId()) {
            launchDrugChoosing();
        } else if (viewId == R.id.btn_full_order_items_history) {
            launchFullOrderItemHistory();
        } else if (viewId == R.id.ll_dated_root) {
            launchDrugDetailActivityForItemEditing((Order.Item) v.getTag());
        } else {
            // Any other clicked view is treated as impossible.
            Utils.throwWtf();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int vid = v.getId();
        // Long clicks reach here only for draft orders, because previewItems passes this listener
        // only then.
        if (vid == R.id.ll_dated_root) {
            Order.Item item = ((Order.Item) v.getTag());
            showOrderItemDeleteConfirmation(item);
        } else {
            throw Utils.wtf();
        }
        return true;
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Delivery scheduling and item editing both just need fresh data after a successful
            // result.
            case RC_ORDER_CONFIRM:
            case RC_ITEM_EDIT: {
                if (resultCode == RESULT_OK) {
                    reloadOrder();
                }
                break;
            }
            case RC_DRUG_CHOOSE: {
                if (resultCode == RESULT_OK) {
                    // Choosing a drug is the first of two steps; the chosen product then opens
                    // PrescriptionActivity to add it to this order.
                    launchDrugDetailActivityForDrugAdding((Drug.Product) data.getParcelableExtra("drug"));
                }
                break;
            }
            case RC_DRUG_EDIT_FOR_ADDING: {
                if (resultCode == RESULT_OK) {
                    reloadOrder();
                }
                break;
            }
            case RC_FULL_ITEMS: {
                // The full list always answers RESULT_CANCELED; its "patient_modified" extra tells
                // of deleted or edited items.
                if (data.getBooleanExtra("patient_modified", false)) {
                    reloadOrder();
                }
                break;
            }
            case RC_PHARMACY_CHOOSE: {
                if (RESULT_OK == resultCode) {
                    // Kept for the RC_SIGN case, which sends the order once the doctor has signed.
                    pharmacy = data.getParcelableExtra("pharmacy");
                    launchSignOffActivity();
                }
                break;
            }
            // Last step of the send chain.
            case RC_SIGN: {
                if ( resultCode == RESULT_OK ) {

                    byte[] signature = data.getByteArrayExtra("signature");
                    // Uses preferredVia and pharmacy stored by the earlier steps. The outcome
                    // arrives later as OrderSentToPharmacyEvent.
                    App.content.orderSendToPharmacy(order.getId(), preferredVia, pharmacy.getId(), signature);

                } else if ( resultCode == RESULT_CANCELED) {
                    // je nutne ponuknut volbu lekarne znova
                    launchPharmacyChoosing();
                }

                break;
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(OrderModifiedEvent event) {
        reloadOrder();
    }

    @SuppressWarnings("unused")
    public void onEvent(OrderSentToPharmacyEvent event) {
        Toast.makeText(this, R.string.successful_order_sign, Toast.LENGTH_LONG).show();
        // Marks the order as changed for the caller before navigating up.
        modified = true;
        onHomeUpPressed();
    }

    private void reloadOrder() {
        // Only issues the request; the screen updates when onEvent(Order.Detailed) receives the
        // result.
        App.content.orderDetailed(order.getId());
    }

    @SuppressWarnings("unused")
    public void onEvent(Order.Detailed order) {
        modified = true;
        this.detailed = order;
        this.order = order;
        // Sorts the array in place, using Order.Item's natural ordering, before the preview draws
        // it.
        Arrays.sort(order.items);
        // Rebuilds the menu so the send and schedule items follow the new status.
        invalidateOptionsMenu();
        processOrder();
    }

    @Override
    public void onConfirmDialogRight(int dialogId, Bundle params) {
        switch (dialogId) {
            case DIALOG_ID_DELETE_ITEM: {
                // The item comes back from the params bundle built in
                // showOrderItemDeleteConfirmation.
                deleteOrderItem((Order.Item) params.getParcelable("order.item"));
                break;
            }
            default: {
                super.onConfirmDialogRight(dialogId, params);
            }
        }
    }


    private void deleteOrderItem(Order.Item item) {
        // Deletion is asynchronous; OrderItemDeleteEvent triggers the reload.
        App.content.orderItemDelete(item.getId());
    }

    @SuppressWarnings("unused")
    public void onEvent(OrderItemDeleteEvent event) {
        reloadOrder();
    }

    /**
     * Requires detailed to be non-null; it draws everything from the loaded order.
     */
    private void processOrder() {

        textName.setText(detailed.getDisplayedName());
        textStatus.setText(detailed.status.label);
        textDate.setText(detailed.getFormattedDate());
        textPatient.setText(detailed.patient.getDisplayedName());
        Log.v("#####", detailed.patient.toString());
        Log.v("Order status", order.status.toString());

        // The pharmacy row is hidden for orders with no pharmacy.
        if (detailed.pharmacy == null) {
            llPharmacy.setVisibility(View.GONE);
        } else {
            llPharmacy.setVisibility(View.VISIBLE);
            textPharmacy.setText(detailed.pharmacy.getDisplayedName());
        }

        if (detailed.hasDoctorSign) {
            btnDoctorSignature.setOnClickListener(this);
            btnDoctorSignature.setVisibility(View.VISIBLE);
        } else {
            // The listener is removed as well, so a hidden button cannot trigger the signature
            // view.
            btnDoctorSignature.setOnClickListener(null);
            btnDoctorSignature.setVisibility(View.GONE);
        }

        // Only drafts can have drugs added.
        if (detailed.status == OrderStatus.draft) {
            btnDrugAdd.setOnClickListener(this);
            btnDrugAdd.setVisibility(View.VISIBLE);
        } else {
            btnDrugAdd.setVisibility(View.GONE);
        }

        // The full-history button appears only when there are more items than the
        // ITEMS_COUNT_FOR_PREVIEW rows the preview shows.
        if (detailed.items.length > ITEMS_COUNT_FOR_PREVIEW) {
            btnFullOrderItemsHistory.setVisibility(View.VISIBLE);
        } else {
            btnFullOrderItemsHistory.setVisibility(View.GONE);
        }
        previewItems();
    }

    private void previewItems() {
        // Items of non-draft orders get no long-click listener, so they cannot be deleted from
        // here.
        previewDated(detailed.items, layoutItems, inflater, this,
                (detailed.status == OrderStatus.draft) ? this : null);

    }

    private void launchDrugChoosing() {
        Intent intent = new Intent(this, DrugChooseActivity.class);
        startActivityForResult(intent, RC_DRUG_CHOOSE);
    }

    private void launchPharmacyChoosing() {
        Intent intent = new Intent(this, PharmacyChooseActivity.class);
        // Uses the loaded order's patient, so the send chain needs detailed to be present.
        intent.putExtra("patient", detailed.patient);
        startActivityForResult(intent, RC_PHARMACY_CHOOSE);
    }

    private void launchSignOffActivity() {
        Intent i = new Intent(this, SignatureActivity.class);
        // Sets up a doctor signature that may not be empty, with an error text shown when it is.
        i.putExtra("empty_accepting", false);
        i.putExtra("signature.type", Content.SignatureType.doctor);
        i.putExtra("error", "You must sign the Rx Order before you can submit it.");
        startActivityForResult( i, RC_SIGN);
    }

    private void launchFullOrderItemHistory() {
        Intent intent = new Intent(this, FullPrescriptionsHistoryActivity.class);
        // The full list receives the detailed order; its answer is handled under RC_FULL_ITEMS.
        intent.putExtra("order", detailed);
        intent.putExtra("patient", patient);
        startActivityForResult(intent, RC_FULL_ITEMS);
    }

    private void launchDrugDetailActivityForDrugAdding(Drug.Product drugProduct) {
        Intent intent = new Intent(this, PrescriptionActivity.class);
        intent.putExtra("drug", drugProduct);
        intent.putExtra("order", order);
        intent.putExtra("patient", patient);
        startActivityForResult(intent, RC_DRUG_EDIT_FOR_ADDING);
    }

    private void launchDrugDetailActivityForItemEditing(Order.Item item) {
        Intent intent = new Intent(this, PrescriptionActivity.class);
        intent.putExtra("order.item", item);
        intent.putExtra("order", order);
        Log.v("Patient", patient.toString());
        intent.putExtra("patient", patient);
        startActivityForResult(intent, RC_ITEM_EDIT);
    }

    private void launchOrderScheduleForDeliveryActivity() {
        Intent intent = new Intent(this, OrderScheduleForDeliveryActivity.class);
        // Only the id goes across, as an int; OrderScheduleForDeliveryActivity reads it with
        // getIntExtra.
        intent.putExtra("order", detailed.getId());
        startActivityForResult(intent, RC_ORDER_CONFIRM);
    }

    private void showOrderItemDeleteConfirmation(Order.Item item) {
        Bundle params = new Bundle();
        params.putParcelable("order.item", item);
        ConfirmDialogFragment df = ConfirmDialogFragment.newInstance(
                DIALOG_ID_DELETE_ITEM,
                getString(R.string.confirm_delete_order_item, item.getDisplayedName()),
                params);
        df.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    private void showPreferredViaDialog() {
        OrderPreferredViaDialogFragment df = OrderPreferredViaDialogFragment.newInstance();
        df.show(getSupportFragmentManager(), OrderPreferredViaDialogFragment.TAG);
    }

    private void launchSignViewActivity(int order, Content.SignatureType signatureType) {
        Intent i = new Intent(this, SignViewActivity.class);
        i.putExtra("order", order);
        i.putExtra("signature.type", signatureType);


        // Started without a request code: viewing a signature returns nothing to this screen.
        startActivity(i);
    }

    @Override
    public void onSelected(Order.PreferredVia preferredVia) {
        // Stores the choice and moves on to the pharmacy picker, the second step of sending.
        this.preferredVia = preferredVia;
        launchPharmacyChoosing();
    }
}
