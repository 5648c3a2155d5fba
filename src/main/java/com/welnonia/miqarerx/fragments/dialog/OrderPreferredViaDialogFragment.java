/*
 * Lets the user choose between pickup and delivery with a radio group and a Done button, then
 * passes the matching Order.PreferredVia value to the hosting Context through Listener. The
 * fragment takes no arguments, and pickup is preselected each time the view is created.
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.utils.Utils;

public class OrderPreferredViaDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    //region Defs

    public static final String TAG = OrderPreferredViaDialogFragment.class.getSimpleName();

    //endregion

    //region Views

    private RadioGroup radioGroupPreferredVia;

    //endregion

    //region Fields

    private Listener listener;

    //endregion

    //region Factory

    public static OrderPreferredViaDialogFragment newInstance() {

        return new OrderPreferredViaDialogFragment();
    }

    //endregion

    //region Lifecycle

    @Override
    public void onAttach(Context context) {

        if (!(context instanceof Listener))
            throw new RuntimeException(
                context.getClass().getSimpleName()
                    + " must implements "
                    + Listener.class.getSimpleName());

        this.listener = (Listener) context;

        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflater is cloned with the fragment's context. container is passed as the parent so
        // its layout params apply, but the view is not attached to it.
        final View v = inflater
            .cloneInContext(getContext())
            .inflate(R.layout.dialog_fragment_order_preferred_via, container, false);

        radioGroupPreferredVia = (RadioGroup) v.findViewById(R.id.radio_group_order_preferred_via);

        // Preselecting pickup means Done normally finds a checked button that one of the two cases
        // below handles.
        radioGroupPreferredVia.check(R.id.radio_btn_order_preferred_via_pickup);

        // actions
        v.findViewById(R.id.btn_order_preferred_via_done).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_order_preferred_via_done: {

                Order.PreferredVia preferredVia;
                // Each radio id maps to one enum value. An unchecked group, which reports -1, or
                // any unknown id throws instead.
                switch (radioGroupPreferredVia.getCheckedRadioButtonId()) {

                    case R.id.radio_btn_order_preferred_via_pickup: {
                        preferredVia = Order.PreferredVia.pickup;
                        break;
                    }
                    case R.id.radio_btn_order_preferred_via_delivery: {
                        preferredVia = Order.PreferredVia.delivery;
                        break;
                    }
                    default:
                        throw Utils.wtf();
                }

                // Unlike the other dialogs here, the listener is notified before dismiss is
                // called.
                listener.onSelected(preferredVia);

                dismiss();

                break;
            }
            default:
                // Only the Done button registers this listener.
                Utils.throwWtf();
        }
    }

    //endregion

    //region Interface

    public interface Listener {

        void onSelected(Order.PreferredVia preferredVia);
    }

    //endregion

}
