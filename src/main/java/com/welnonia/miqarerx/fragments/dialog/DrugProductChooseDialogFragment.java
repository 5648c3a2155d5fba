package com.welnonia.miqarerx.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.models.Drug;

import java.util.Arrays;

/**
 * Lists the products of a drug under the drug's name; tapping one closes the dialog and hands the
 * product to the host.
 */
public class DrugProductChooseDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    //region Defs

    public static final String TAG = DrugProductChooseDialogFragment.class.getSimpleName();

    private static final String ARG_DRUG = "drug";

    //endregion

    //region Fields

    private Drug.Detailed drug;

    private Listener listener;

    //endregion

    //region Factory

    public static DrugProductChooseDialogFragment newInstance(Drug.Detailed drug) {

        DrugProductChooseDialogFragment fragment = new DrugProductChooseDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DRUG, drug);

        fragment.setArguments(args);

        return fragment;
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

    //endregion

    //region Dialog

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        drug = getArguments().getParcelable(ARG_DRUG);

        // Rows show each product's name, in the order the drug lists them.
        return new AlertDialog.Builder(getActivity())
            .setTitle(drug.getDisplayedName())
            .setAdapter(new NamedAdapter(getActivity(), Arrays.asList(drug.products)), this)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dismiss();
        listener.onDrugProductChoose(drug.products[which]);
    }

    //endregion

    //region Interface

    public interface Listener {

        void onDrugProductChoose(Drug.Product product);
    }

    //endregion
}
