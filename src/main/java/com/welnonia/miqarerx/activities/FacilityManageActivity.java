/*
 * Reuses the facility chooser as a management screen with a side menu, where choosing a facility
 * opens it for editing instead of returning it.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;

import com.welnonia.miqarerx.models.Facility;

public class FacilityManageActivity extends FacilityChooseActivity {
    @Override
    protected boolean hasSideMenu() {
        return true;
    }

    @Override
    public void onModelChoose(Facility model) {
        Intent intent = new Intent(this, FacilityCreateOrEditActivity.class);
        intent.putExtra("facility", model);
        startActivity(intent);
    }
}
