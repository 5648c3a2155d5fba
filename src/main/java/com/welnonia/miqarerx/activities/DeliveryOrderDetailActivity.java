/*
 * Shows one delivery order and lets a delivery user accept it, edit its note, scan or delete
 * barcodes, collect delivery and recipient signatures, and complete it. From the order passed in
 * the intent, only the id and display name are used. onStart and every modifying event call
 * reloadDeliveryOrder, and the detailed model that returns through onEvent is rendered by process
 * and kept in the detailed field. The options menu is rebuilt from that field and the current note
 * text. Signatures and barcode scans return through onBaseActivityResult and are sent on to
 * App.content.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.DeliveryOrderBarcodeAddedEvent;
import com.welnonia.miqarerx.events.DeliveryOrderBarcodeDeletedEvent;
import com.welnonia.miqarerx.events.DeliveryOrderCompletedEvent;
import com.welnonia.miqarerx.events.OrderModifiedEvent;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.managers.Content;
import com.welnonia.miqarerx.models.Address;
import com.welnonia.miqarerx.models.Barcode;
import com.welnonia.miqarerx.models.DeliveryOrder;
import com.welnonia.miqarerx.models.OrderStatus;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Locale;

public class DeliveryOrderDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These dialog ids are passed to ConfirmDialogFragment and matched in onConfirmDialogRight to
     * tell which missing signature the user agreed to add.
     */
    private static final int DIALOG_SIGN_RECIPIENT = 1;
    private static final int DIALOG_SIGN_DELIVERY = 2;

    private TextView textOrderNumber, textRecipientName, textRecipientAddress, textRecipientNote, textDate;
    private EditText editNote;
    private LinearLayout llBarcodes;

    private LayoutInflater layoutInflater;
    private DeliveryOrder order;
    private View llRecipientSign, llDeliverySign;
    private Button btnRecipientSign, btnDeliverySign;
    /**
     * Latest model from process. It is null until the first reload arrives, and the menu, sign
     * buttons, done and the map launch all read it.
     */
    private DeliveryOrder.Detailed detailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_order_detail);

        showBackButton();

        layoutInflater = LayoutInflater.from(this);

        textOrderNumber = (TextView) findViewById(R.id.edit_delivery_order_number);
        textRecipientName = (TextView) findViewById(R.id.txt_recipient_name);
        textRecipientAddress = (TextView) findViewById(R.id.txt_recipient_address);
        textRecipientAddress.setOnClickListener(this);
        textRecipientNote = (TextView) findViewById(R.id.txt_recipient_note);
        textDate = (TextView) findViewById(R.id.txt_delivery_order_date);
        llRecipientSign = findViewById(R.id.ll_recipient_sign);
        btnRecipientSign = (Button) findViewById(R.id.btn_recipient_sign);
        llDeliverySign = findViewById(R.id.ll_delivery_sign);
        btnDeliverySign = (Button) findViewById(R.id.btn_delivery_sign);

        llBarcodes = (LinearLayout) findViewById(R.id.ll_barcodes);

        editNote = (EditText) findViewById(R.id.edit_delivery_order_notes);
        // Every edit re-prepares the menu, so Save replaces Done as soon as the note differs from
        // the stored one.
        editNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                supportInvalidateOptionsMenu();
            }
        });

        // The rest of this parcelled order is not used; everything else shown comes from the
        // detailed reload.
        order = getIntent().getParcelableExtra("order");

        textOrderNumber.setText(order.getDisplayedName());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloading on every start picks up changes made while another screen, such as signature
        // capture, was in front.
        reloadDeliveryOrder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_delivery_order_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemAccept = menu.findItem(R.id.menu_accept);
        MenuItem itemSave = menu.findItem(R.id.menu_save);
        MenuItem itemDone = menu.findItem(R.id.menu_done);

        // All three actions start hidden, so nothing is offered until detailed has loaded.
        itemAccept.setVisible(false);
        itemSave.setVisible(false);
        itemDone.setVisible(false);

        if (detailed != null) {
            /* Only the delivery role may accept, edit or complete the order */
            if (App.content.getSession().access.role == P.ROLE_DELIVERY) {
                itemAccept.setVisible(detailed.status == OrderStatus.waiting_for_delivery);

                if (detailed.status == OrderStatus.in_delivery) {
                    // A null stored note counts as empty. For example, notes null with an empty
                    // field shows Done, while notes null with the field "x" shows Save.
                    String savedNote = detailed.notes == null ? "" : detailed.notes;
                    String editedNote = editNote.getText().toString();

                    if (savedNote.equals(editedNote)) {
                        itemDone.setVisible(true);
                    } else {
                        itemSave.setVisible(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_accept: {
                App.content.deliveryOrderAcceptByDelivery(order.getId());
            } break;

            case R.id.menu_save: {
                App.content.deliveryOrderEdit(order.getId(), editNote.getText().toString());
            } break;

            case R.id.menu_done: {
                done();
            } break;

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        // Handled items consume the selection; unknown ones were already passed to the base class
        // in the default branch.
        return true;
    }

    /**
     * Request code for signature capture; its result carries both the signature type and the raw
     * signature bytes.
     */
    private static final int RC_SIGN_TYPED = 1001;
    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RC_SIGN_TYPED: {
                if (RESULT_OK == resultCode) {
                    Content.SignatureType type = (Content.SignatureType) data.getSerializableExtra("signature.type");
                    byte[] signature = data.getByteArrayExtra("signature");

                    App.content.deliverySignCreate(order.getId(), type, signature);
                }
            } break;
        }

        // Every result is also offered to the scanner integrator, which gives null for results
        // that are not its own. An empty scan adds nothing.
        IntentResult iResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (iResult != null && !TextUtils.isEmpty(iResult.getContents())) {
            App.content.deliveryOrderBarcodeAdd(order.getId(), new Barcode(iResult.getContents(), Barcode.Source.camera));
        }
    }

    public void onEvent(OrderModifiedEvent event) {
        reloadDeliveryOrder();
    }

    private void reloadDeliveryOrder() {
        App.content.deliveryOrderDetailed(order.getId());
    }

    public void onEvent(DeliveryOrder.Detailed detailed) {
        process(detailed);
    }

    private void process(DeliveryOrder.Detailed detailed) {
        // Without an address, both the address line and its note are hidden.
        Address.Detailed address = detailed.getRecipientAddress();

        textRecipientName.setText(detailed.getRecipientName());

        if (address != null) {
            // The underline marks the address as tappable; a tap opens the map through onClick.
            textRecipientAddress.setText(Html.fromHtml("<U>" + address.description + "</U>"));

            String addressNote = address.getNote();

            if (TextUtils.isEmpty(addressNote)) {
                textRecipientNote.setVisibility(View.GONE);
            } else {
                textRecipientNote.setVisibility(View.VISIBLE);
                textRecipientNote.setText(addressNote);
            }
        } else {
            textRecipientAddress.setVisibility(View.GONE);
            textRecipientNote.setVisibility(View.GONE);
        }

        // The window is shown as the date, three spaces, the start time, " to ", then the end
        // time, all formatted by Utils.
        textDate.setText(Utils.shortDate(detailed.timeFrom) + "   " + Utils.shortTime(detailed.timeFrom) + " to " + Utils.shortTime(detailed.timeTo));

        // An existing signature shows Signed. An unsigned delivered order hides the whole row,
        // because the click handler only allows creating a signature while the order is in
        // delivery. Otherwise the button invites signing.
        if (detailed.hasDeliverySign) {
            btnDeliverySign.setText(R.string.btn_signed);
        } else {
            if (detailed.status == OrderStatus.delivered) {
                llDeliverySign.setVisibility(View.GONE);
            } else {
                btnDeliverySign.setText(R.string.btn_click_to_sign);
            }
        }

        if (detailed.hasRecipientSign) {
            btnRecipientSign.setText(R.string.btn_signed);
        } else {
            if (detailed.status == OrderStatus.delivered) {
                llRecipientSign.setVisibility(View.GONE);
            } else {
                btnRecipientSign.setText(R.string.btn_click_to_sign);
            }
        }

        // Rows are rebuilt from scratch on each reload, so deleted barcodes disappear and none are
        // duplicated.
        llBarcodes.removeAllViews();

        if (detailed.barcodes != null) {
            for (int i = 0; i < detailed.barcodes.length; i++) {
                appendBarcode(detailed.barcodes[i]);
            }
        }

        // Setting the text fires the watcher; the menu is prepared again once detailed is assigned
        // below. A note typed and not yet saved stays while the stored one is unchanged.
        if (this.detailed == null || !TextUtils.equals(this.detailed.notes, detailed.notes)) {
            editNote.setText(detailed.notes);
        }

        /* Only the delivery role may edit the note, and only while the order is in delivery */
        if (App.content.getSession().access.role == P.ROLE_DELIVERY) {
            if (detailed.status == OrderStatus.in_delivery) {
                editNote.setEnabled(true);
                editNote.setFocusableInTouchMode(true);
                editNote.setOnClickListener(null);
            } else if (detailed.status == OrderStatus.waiting_for_delivery) {

                editNote.setFocusable(false);
                editNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(DeliveryOrderDetailActivity.this, "You must accept the job before adding a note.", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                editNote.setEnabled(false);
            }
        } else {
            editNote.setEnabled(false);
        }

        // Assigned last, then the menu is invalidated so onPrepareOptionsMenu sees the new status
        // and note.
        this.detailed = detailed;
        supportInvalidateOptionsMenu();
    }

    /**
     * Each row's delete button carries its Barcode as a tag, which onClick reads back to know
     * which barcode to delete.
     */
    private void appendBarcode(Barcode barcode) {
        View view = layoutInflater.inflate(R.layout.row_barcode, null);
        View btnDelete = view.findViewById(R.id.btn_delivery_barcode_delete);
        btnDelete.setTag(barcode);
        btnDelete.setOnClickListener(this);
        ((TextView) view.findViewById(android.R.id.text1)).setText(barcode.content);

        llBarcodes.addView(view);
    }

    /**
     * Tapping an existing delivery signature views it. A new one can be created only while the
     * order is in delivery. Before the first reload arrives a tap does nothing.
     */
    public void onDeliverySignClicked(View btn) {
        if (detailed == null) return;
        if (detailed.hasDeliverySign) {
            launchSignViewActivity(order.getId(), Content.SignatureType.delivery);
        } else {
            if (detailed.status == OrderStatus.in_delivery) {
                launchSignCreateActivity(Content.SignatureType.delivery);
            } else {
                Toast.makeText(this, "You must accept the job before adding a signature.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onRecipientSignClicked(View btn) {
        if (detailed == null) return;
        if (detailed.hasRecipientSign) {
            launchSignViewActivity(order.getId(), Content.SignatureType.recipient);
        } else {
            if (detailed.status == OrderStatus.in_delivery) {
                launchSignCreateActivity(Content.SignatureType.recipient);
            } else {
                Toast.makeText(this, "You must accept the job before adding a signature.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The scan result comes back through onBaseActivityResult.
     */
    public void onScanBarcodeClicked(View btn) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }

    /**
     * The signature type goes to SignatureActivity and is read back from its result, so one
     * request code serves both signature kinds.
     */
    private void launchSignCreateActivity(Content.SignatureType type) {
        Intent intent = new Intent(this, SignatureActivity.class);
        intent.putExtra("empty_accepting", false);
        intent.putExtra("signature.type", type);
        startActivityForResult(intent, RC_SIGN_TYPED);
    }

    private void launchSignViewActivity(int orderId, Content.SignatureType type) {
        Intent intent = new Intent(this, SignViewActivity.class);
        intent.putExtra("order", orderId);
        intent.putExtra("signature.type", type);
        startActivity(intent);
    }

    /**
     * Completion waits for required signatures, checking the recipient one before the delivery
     * one. Each missing one opens a dialog whose confirm starts signature capture. The order is
     * marked done only when neither is missing.
     */
    private void done() {
        if (detailed.recipientSignRequired && !detailed.hasRecipientSign) {
            ConfirmDialogFragment.newInstance(DIALOG_SIGN_RECIPIENT, "You are required to collect the customer\u2019s signature to complete this delivery.\nDo you want to add it now?", null).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        } else if (detailed.deliverySignRequired && !detailed.hasDeliverySign) {
            ConfirmDialogFragment.newInstance(DIALOG_SIGN_DELIVERY, "You are required to collect your signature to complete this delivery.\nDo you want to add it now?", null).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        } else {
            App.content.deliveryOrderDoneByDelivery(order.getId());
        }
    }

    /**
     * Leave the screen once the order is completed.
     */
    public void onEvent(DeliveryOrderCompletedEvent event) {
        supportFinishAfterTransition();
    }

    public void onEvent(DeliveryOrderBarcodeAddedEvent event) {
        reloadDeliveryOrder();
    }

    public void onEvent(DeliveryOrderBarcodeDeletedEvent event) {
        reloadDeliveryOrder();
    }

    /**
     * The right button launches capture for the matching signature; other dialog ids go to the
     * base class.
     */
    @Override
    public void onConfirmDialogRight(int dialogId, Bundle params) {
        switch (dialogId) {
            case DIALOG_SIGN_RECIPIENT: {
                launchSignCreateActivity(Content.SignatureType.recipient);
            } break;

            case DIALOG_SIGN_DELIVERY: {
                launchSignCreateActivity(Content.SignatureType.delivery);
            } break;

            default: {
                super.onConfirmDialogRight(dialogId, params);
            } break;
        }
    }

    /**
     * Address taps open the map, and barcode delete buttons delete their tagged barcode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_recipient_address: {
                launchMapActivity();
            } break;

            case R.id.btn_delivery_barcode_delete: {
                deleteBarcode((Barcode) v.getTag());
            } break;

            default: {
                throw new RuntimeException("wtf?");
            }
        }
    }

    private void deleteBarcode(Barcode barcode) {
        // Deletion goes by barcode id; the list refreshes when the deleted event triggers a
        // reload.
        App.content.deliveryOrderBarcodeDelete(barcode.getId());
    }

    /**
     * The English locale keeps the decimal separator a dot on any device. For example, lat 52.5
     * and lon 13.4 give geo:52.500000,13.400000.
     */
    private void launchMapActivity() {
        Address.Detailed address = detailed.getRecipientAddress();
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", address.lat, address.lon);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }
}
