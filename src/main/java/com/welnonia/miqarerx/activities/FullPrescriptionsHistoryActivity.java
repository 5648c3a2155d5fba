/*
 * Lists the items of one order for a patient and lets each be edited in PrescriptionActivity or,
 * for draft orders, deleted after confirmation. An edit that returns RESULT_OK, or a
 * completed delete, requests the order again through App.content.orderDetailed. The reloaded order
 * arrives in onEvent, is sorted, is pushed into the adapter and marks the data modified. The flag
 * goes back to the caller on back, always with RESULT_CANCELED.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.DatedAdapter;
import com.welnonia.miqarerx.events.OrderItemDeleteEvent;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.OrderStatus;
import com.welnonia.miqarerx.models.Patient;

import java.util.Arrays;

public class FullPrescriptionsHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final int RC_ITEM_EDIT = 1000;
    private static final int DIALOG_ID_DELETE_ITEM = 1;

    private Patient.Detailed patient;
    private Order.Detailed order;
    private DatedAdapter orderItemsAdapter;
    private ListView listView;
    private boolean modified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_prescription_history);
        showBackButton();
        // The patient is only passed along to the edit screen, so it is read from the intent each
        // time and not saved.
        patient = getIntent().getParcelableExtra("patient");
        if (null == savedInstanceState) {
            order = getIntent().getParcelableExtra("order");
            modified = false;
        } else {
            order = savedInstanceState.getParcelable("order");
            modified = savedInstanceState.getBoolean("patient_modified");
        }
        listView = (ListView) findViewById(R.id.list_order_items);
        // Click handlers index order.items by position, which matches because the adapter shows
        // that same array in the same order.
        orderItemsAdapter = new DatedAdapter(this, Arrays.asList(order.items));
        listView.setAdapter(orderItemsAdapter);
        listView.setOnItemClickListener(this);
        // Long-press deletion is offered only for draft orders, as in OrderDetailActivity.
        if (order.status == OrderStatus.draft) {
            listView.setOnItemLongClickListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("order", order);
        outState.putBoolean("patient_modified", modified);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("patient_modified", modified);
        setResult(RESULT_CANCELED, result);
        super.onBackPressed();
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_ITEM_EDIT:
                if (RESULT_OK == resultCode) {
                    reloadOrder();
                }
                break;
        }
    }

    private void reloadOrder() {
        App.content.orderDetailed(order.getId().intValue());
    }

    public void onEvent(Order.Detailed order) {
        modified = true;
        this.order = order;
        // Sorted in place before it is handed to the adapter, so the adapter and order.items share
        // one order and click positions still map to the right item.
        Arrays.sort(order.items);
        orderItemsAdapter.setModels(order.items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order.Item item = order.items[position];
        launchDrugDetailActivity(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        showOrderItemDeleteConfirmation(order.items[position]);
        // Returning true consumes the long press, so it is not also handled as a click.
        return true;
    }

    private void launchDrugDetailActivity(Order.Item item) {
        Intent intent = new Intent(this, PrescriptionActivity.class);
        intent.putExtra("order.item", item);
        intent.putExtra("order", order);
        intent.putExtra("patient", patient);
        startActivityForResult(intent, RC_ITEM_EDIT);
    }

    private void showOrderItemDeleteConfirmation(Order.Item item) {
        Bundle params = new Bundle();
        // The item travels in the dialog's bundle, so the confirm callback gets the item the
        // dialog was opened for instead of relying on a field.
        params.putParcelable("order.item", item);
        ConfirmDialogFragment.newInstance(DIALOG_ID_DELETE_ITEM, getString(R.string.confirm_delete_order_item, item.getDisplayedName()), params).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    @Override
    public void onConfirmDialogRight(int dialogId, Bundle params) {
        switch (dialogId) {
            case DIALOG_ID_DELETE_ITEM:
                deleteOrderItem((Order.Item) params.getParcelable("order.item"));
                break;
            default:
                super.onConfirmDialogRight(dialogId, params);
        }
    }

    private void deleteOrderItem(Order.Item item) {
        App.content.orderItemDelete(item.getId());
    }

    /**
     * After a delete, the whole order is reloaded rather than the row being removed locally.
     */
    public void onEvent(OrderItemDeleteEvent event) {
        reloadOrder();
    }
}
