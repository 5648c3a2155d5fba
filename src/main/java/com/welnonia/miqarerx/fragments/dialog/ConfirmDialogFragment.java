/*
 * Shows a non-cancelable confirmation with an optional title, an HTML message and two labelled
 * buttons, and tells the hosting Activity through Listener which button was pressed. Every factory
 * overload funnels into the six-argument newInstance, which stores everything in the arguments.
 * onCreateView reads those arguments back, fills in default labels, and hides the title row or the
 * right button when asked. The id and the caller's params bundle come back unchanged with the
 * callback, so one host can tell several dialogs apart.
 */
package com.welnonia.miqarerx.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welnonia.miqarerx.R;

public class ConfirmDialogFragment
    extends BaseDialogFragment
    implements View.OnClickListener {

    //region Defs

    public static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    protected static final String ARG_ID = "id";
    protected static final String ARG_TITLE = "title";
    protected static final String ARG_MESSAGE = "message";
    protected static final String ARG_PARAMS = "params";
    protected static final String ARG_BUTTON_LEFT = "button.left";
    protected static final String ARG_BUTTON_RIGHT = "button.right";
    /**
     * When this flag is true, only one button, labelled Ok, is shown. An absent flag reads as
     * false, so the two-button layout is the default.
     */
    protected static final String ARG_NULL_BUTTON = "button.null";

    //endregion

    //region Fields

    private int dialogId;
    /**
     * Caller data that is echoed back to the listener together with the dialog id.
     */
    private Bundle params;
    private Listener listener;

    //endregion

    //region Factory

    public static ConfirmDialogFragment newInstance(int id,
                                                    String message,
                                                    Bundle params) {

        return newInstance(id, message, null, params);
    }

    public static ConfirmDialogFragment newInstance(int id,
                                                    String message,
                                                    String title,
                                                    Bundle params) {

        return newInstance(id, message, title, null, null, params);
    }

    public static ConfirmDialogFragment newInstance(int id,
                                                    String message,
                                                    String title,
                                                    Bundle params,
                                                    boolean singleButton) {

        final ConfirmDialogFragment fragment = newInstance(id, message, title, null, null, params);
        // Adds the single-button flag to the arguments bundle that the six-argument factory has
        // just stored.
        fragment.getArguments().putBoolean(ARG_NULL_BUTTON, singleButton);
        return fragment;
    }

    public static ConfirmDialogFragment newInstance(int id,
                                                    String message,
                                                    String title,
                                                    String left,
                                                    String right,
                                                    Bundle params) {

        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_BUTTON_LEFT, left);
        args.putString(ARG_BUTTON_RIGHT, right);
        args.putBundle(ARG_PARAMS, params);

        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This is a direct cast, so an Activity that does not implement Listener throws
        // ClassCastException at attach time.
        this.listener = (Listener) activity;
    }

    //endregion

    //region Dialog

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Both the fragment and its dialog are made non-cancelable, and outside touches are
        // ignored. Back presses and taps off the dialog therefore cannot close it, and the only
        // exits are the two buttons, each of which reaches the listener.
        setCancelable(false);

        // the layout shows its own title, so drop the window title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final Bundle args = getArguments();

        dialogId = args.getInt(ARG_ID);
        params = args.getBundle(ARG_PARAMS);

        String title = args.getString(ARG_TITLE);
        String leftLabel = args.getString(ARG_BUTTON_LEFT);
        // Null labels fall back to No and Yes. An empty string is not null, so it is kept and
        // shows a blank button.
        if (leftLabel == null)
            leftLabel = "No";
        String rightLabel = args.getString(ARG_BUTTON_RIGHT);
        if (rightLabel == null)
            rightLabel = "Yes";

        final View v = inflater.inflate(R.layout.dialog_fragment_confirmation,
            container,
            false);

        final View llTitle = v.findViewById(R.id.ll_confirmation_title);
        final TextView textTitle = (TextView) llTitle.findViewById(R.id.text_confirmation_title);
        final TextView textMessage = (TextView) v.findViewById(android.R.id.text1);
        final TextView btnLeft = (TextView) v.findViewById(R.id.btn_confirmation_left);
        final TextView btnRight = (TextView) v.findViewById(R.id.btn_confirmation_right);

        // Single-button mode replaces whatever left label was computed above with Ok.
        if (args.getBoolean(ARG_NULL_BUTTON)) {
            btnRight.setVisibility(View.GONE);
            leftLabel = "Ok";
        }

        // TextUtils.isEmpty treats null and empty titles alike, so either one hides the whole
        // title row.
        if (TextUtils.isEmpty(title))
            llTitle.setVisibility(View.GONE);
        else
            textTitle.setText(title);

        // The message is parsed as HTML, so markup such as bold tags is rendered, and a literal
        // angle bracket must be escaped by the caller.
        textMessage.setText(Html.fromHtml(args.getString(ARG_MESSAGE)));
        btnLeft.setText(leftLabel);
        btnRight.setText(rightLabel);

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_confirmation_left: {
                // The left button maps to onConfirmDialogLeft and the right button to
                // onConfirmDialogRight. In single-button mode only the left one can be clicked.
                dismiss();
                listener.onConfirmDialogLeft(dialogId, params);
                break;
            }
            case R.id.btn_confirmation_right: {
                dismiss();
                listener.onConfirmDialogRight(dialogId, params);
                break;
            }

            default:
                // Only the two buttons register this listener, so any other id means the layout
                // and this switch disagree.
                throw new RuntimeException("wtf?");
        }
    }

    //endregion

    //region Listener

    public interface Listener {

        void onConfirmDialogLeft(int id, Bundle args);

        void onConfirmDialogRight(int id, Bundle args);
    }

    //endregion
}
