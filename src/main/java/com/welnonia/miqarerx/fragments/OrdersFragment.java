package com.welnonia.miqarerx.fragments;

import android.support.v4.app.Fragment;

import com.welnonia.miqarerx.adapters.OrdersAdapter;
import com.welnonia.miqarerx.models.Order;

/**
 * Lists rx orders; the adapter starts with no data.
 */
public class OrdersFragment extends ContentListFragment<Order, Order[], OrdersAdapter> {

    public static Fragment newInstance() {
        return new OrdersFragment();
    }

    @Override
    protected OrdersAdapter createAdapter() {
        return new OrdersAdapter(getContext(), null);
    }

    @Override
    protected void setModels(OrdersAdapter adapter, Order[] models) {
        adapter.setModels(models);
    }

    @Override
    protected String modelsName() {
        return "rx orders";
    }
}
