/*
 * Shows delivery orders in the shared list screen: a DeliveryOrdersAdapter on the fragment's
 * context receives the whole DeliveryOrdersContext, clicks pass the adapter's item to the host,
 * and an empty list reads "You have no delivery orders".
 */
package com.welnonia.miqarerx.fragments;

import android.support.v4.app.Fragment;

import com.welnonia.miqarerx.adapters.DeliveryOrdersAdapter;
import com.welnonia.miqarerx.models.DeliveryOrder;
import com.welnonia.miqarerx.models.DeliveryOrdersContext;

public class DeliveryOrdersFragment
        extends ContentListFragment<DeliveryOrder, DeliveryOrdersContext, DeliveryOrdersAdapter> {

    public static Fragment newInstance() {
        return new DeliveryOrdersFragment();
    }

    @Override
    protected DeliveryOrdersAdapter createAdapter() {
        return new DeliveryOrdersAdapter(getContext());
    }

    @Override
    protected void setModels(DeliveryOrdersAdapter adapter, DeliveryOrdersContext models) {
        adapter.setModels(models);
    }

    @Override
    protected String modelsName() {
        return "delivery orders";
    }
}
