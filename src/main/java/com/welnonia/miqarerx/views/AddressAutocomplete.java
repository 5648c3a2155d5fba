/*
 * A compound input that pairs an address autocomplete field with a free-text note field, both
 * inflated from one layout. The adapter supplies the suggestions, and the provider set on the view
 * is handed straight to that adapter. setValue seeds the adapter with a single address so that its
 * text can be matched again. getValue resolves the typed text back to one of the adapter's items
 * and wraps it, together with the note, in a new Address.Detailed.
 */
package com.welnonia.miqarerx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.AddressAdapter;
import com.welnonia.miqarerx.models.Address;
import com.welnonia.miqarerx.utils.Validator;

import java.util.Collections;

public class AddressAutocomplete extends FrameLayout {
    private final AddressAdapter adapter;
    private final View view;
    private final AutoCompleteTextView autoCompleteTextView;
    private final EditText editNote;

    public AddressAutocomplete(Context context) {
        this(context, null);
    }

    public AddressAutocomplete(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddressAutocomplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        adapter = new AddressAdapter(context);
        // Inflating with a null parent means the layout root gets no parent layout params; the
        // tree is attached afterwards with addView.
        view = LayoutInflater.from(context).inflate(R.layout.view_address_autocomplete, null);
        autoCompleteTextView = view.findViewById(R.id.autocomplete_address);
        editNote = view.findViewById(R.id.edit_address_details);
        autoCompleteTextView.setAdapter(adapter);
        addView(view);
    }

    public void setValue(Address address) {
        if (address != null) {
            // The adapter's models are replaced by just this address, so that getValue can find it
            // by text match.
            adapter.setModels(Collections.singletonList(address));
            autoCompleteTextView.setText(address.description);

            // The note is only written for Detailed addresses; otherwise any existing note text
            // stays. A null address changes nothing.
            if (address instanceof Address.Detailed) {
                editNote.setText(((Address.Detailed) address).getNote());
            }
        }
    }
    public void setAddressProvider(AddressAdapter.Provider provider) {
        adapter.setProvider(provider);
    }

    /**
     * Only touch-mode focusability is toggled, so touch cannot focus either field to edit it; text
     * set in code is unaffected.
     */
    public void setReadOnly(final boolean value) {
        autoCompleteTextView.setFocusableInTouchMode(! value);
        editNote.setFocusableInTouchMode(! value);
    }

    public Address.Detailed getValue() throws Validator.Error {
        return getValue(false);
    }

    /**
     * With required false, unmatched text gives null instead of an error.
     */
    public Address.Detailed getValue(boolean required) throws Validator.Error {
        final String text = autoCompleteTextView.getText().toString();
        final int size = adapter.getCount();
        Address address = null;

        // The first item whose toString() exactly equals the field text wins. Any text that
        // matches no item counts as no address, even if it is not empty.
        for (int i = 0; i < size; i++) {
            Address a = adapter.getItem(i);
            if (a.toString().equals(text)) {
                address = a;
                break;
            }
        }

        Address.Detailed detailedValue;
        if (address == null) {
            if (required) {
                throw new Validator.SingleError(autoCompleteTextView, "Empty address");
            }
            detailedValue = null;
        } else {
            // The note is read from its field on every call, so each call returns a fresh object
            // with the current note.
            detailedValue = new Address.Detailed(address);
            detailedValue.setNote(editNote.getText().toString());
        }
        return detailedValue;
    }
}
