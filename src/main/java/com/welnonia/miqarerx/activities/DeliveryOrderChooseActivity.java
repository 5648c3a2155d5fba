/*
 * Shows the list of delivery orders in an embedded list fragment and keeps it current. On start it
 * asks App.content for the list and forces a reload when the intent action is "from_push". The
 * returned context and any later DeliveryOrdersContext event both pass through process, which
 * sorts the orders in place before handing them to the fragment. A created-order event or a
 * refresh request only triggers a forced reload, and its result arrives later through onEvent.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.DeliveryOrderCreatedEvent;
import com.welnonia.miqarerx.fragments.ContentListFragment;
import com.welnonia.miqarerx.fragments.DeliveryOrdersFragment;
import com.welnonia.miqarerx.models.DeliveryOrder;
import com.welnonia.miqarerx.models.DeliveryOrdersContext;

import java.util.Arrays;

public class DeliveryOrderChooseActivity extends BaseMainActivity implements ContentListFragment.Listener<DeliveryOrder> {

    private DeliveryOrdersFragment fragment;

    @Override
    protected View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_delivery_main, null);
        // The list fragment is declared in the inflated layout, so it is looked up by id rather
        // than added here.
        fragment = (DeliveryOrdersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_delivery_orders);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Force a reload when opened from a push notification
        boolean forceFlag = "from_push".equals(getIntent().getAction());
        process(App.content.deliveryOrdersList(forceFlag));
    }

    public void onEvent(DeliveryOrderCreatedEvent event) {
        App.content.deliveryOrdersList(true);
    }

    public void onEvent(DeliveryOrdersContext context) {
        process(context);
    }

    private void process(DeliveryOrdersContext context) {
        if (context != null) {
            // Arrays.sort uses the natural ordering of DeliveryOrder. A null context skips the
            // sort but is still passed to the fragment.
            Arrays.sort(context.orders);
        }

        fragment.setModels(context);
    }

    @Override
    protected void showProgressDialog() {
        // The null check covers calls made before onCreateView has assigned the fragment.
        if (fragment != null) {
            fragment.showRefreshing(true);
        }
    }

    @Override
    protected void hideProgressDialog() {
        fragment.showRefreshing(false);
    }

    @Override
    public void onModelChoose(DeliveryOrder item) { }

    @Override
    public void onModelsRefresh() {
        App.content.deliveryOrdersList(true);
    }
}
