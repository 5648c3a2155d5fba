/*
 * Base for the app's fragments: between onStart and onStop it is registered with App.event, and an
 * onEvent call carrying a RetrofitError goes to onF, which shows a generic long toast; subclasses
 * can override onEvent or onF to react differently.
 */
package com.welnonia.miqarerx.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.managers.Api;

import retrofit.RetrofitError;

public class BaseFragment extends Fragment implements Api.FKeep {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.event.register(this);
    }

    @Override
    public void onStop() {
        App.event.unregister(this);
        super.onStop();
    }

    public void onEvent(Api.Re re) {

    }

    public void onEvent(RetrofitError error) {
        onF(error);
    }

    @Override
    public void onF(final RetrofitError er) {
        Toast.makeText(getContext(), "Oops, something went wrong!", Toast.LENGTH_LONG).show();
    }
}
