/*
 * Reuses the delivery order list so that tapping an order opens its detail screen, passing the
 * whole order as the "order" extra.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;

import com.welnonia.miqarerx.models.DeliveryOrder;

public class DeliveryOrderManageActivity extends DeliveryOrderChooseActivity {

    private static final int RC_ORDER_DETAIL = 1000;

    @Override
    public void onModelChoose(DeliveryOrder item) {
        launchOrderDetailActivity(item);
    }

    private void launchOrderDetailActivity(DeliveryOrder order) {
        Intent intent = new Intent(this, DeliveryOrderDetailActivity.class);
        intent.putExtra("order", order);
        startActivityForResult(intent, RC_ORDER_DETAIL);
    }
}
