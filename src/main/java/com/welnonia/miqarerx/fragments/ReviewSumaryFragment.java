/*
 * Shows three counts for a review: continued, discontinued and total medications. onCreateView
 * binds the three text views and setData writes into them, so setData must be called after the
 * view is created.
 */
package com.welnonia.miqarerx.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnonia.miqarerx.R;

public class ReviewSumaryFragment extends Fragment {

    private TextView continueTextView;
    private TextView discontinueTextView;
    private TextView medications;

    public static ReviewSumaryFragment newInstance() {
        return new ReviewSumaryFragment();
    }

    public ReviewSumaryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_sumary, container, false);
        continueTextView = (TextView) view.findViewById(R.id.continue_count);
        discontinueTextView = (TextView) view.findViewById(R.id.discontinue_count);
        medications = (TextView) view.findViewById(R.id.medications_count);

        return view;
    }

    /**
     * The discontinued count is derived as size minus checked. For example, 7 medications with 5
     * checked show 5, 2 and 7; a checked value above size would show a negative discontinued
     * count.
     */
    public void setData(int checked,int size){
        continueTextView.setText(String.valueOf(checked));
        discontinueTextView.setText(String.valueOf(size-checked));
        medications.setText(String.valueOf(size));
    }
}
