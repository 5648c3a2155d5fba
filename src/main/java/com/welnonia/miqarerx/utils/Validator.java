/*
 * Reads text, numbers, dates and selections from form widgets and reports each failure as an Error
 * that can later mark the offending field. Helper's static methods throw a SingleError on the
 * first problem. The Validator instance wraps some of them: it records the error in its list and
 * returns null, so a whole form can be checked in one pass. assertIfNeeded then throws every
 * recorded error at once as a MultipleError, whose process calls show each field's message and
 * undo it on the user's next edit.
 */
package com.welnonia.miqarerx.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Validator
{
    public static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Errors gathered since the last assertIfNeeded, in the order the checks ran; callers may also
     * append through addThrow.
     */
    public final ArrayList<Error> errors = new ArrayList<>();

    /**
     * Returns the field's text, or records the SingleError and returns null when the field is
     * empty, so callers must treat null as a failure and still call assertIfNeeded.
     */
    public String getNotEmpty(TextView textView, int errMessageEmpty)
    {
        try
        {
            return Helper.getNotEmpty(textView, errMessageEmpty);
        }
        catch (Error e)
        {
            errors.add(e);
        }
        return null;
    }

    /**
     * Records the error and returns null when the text is empty or shorter than length characters;
     * nothing is thrown to the caller.
     */
    public String getLargeText(TextView textView, int errMessageEmpty, int length, int errMessageShort)
            throws Validator.Error
    {
        try
        {
            return Helper.getLargeText(textView, errMessageEmpty, length, errMessageShort);
        }
        catch (Error e)
        {
            errors.add(e);
        }
        return null;
    }

    /**
     * Records the error and returns null when the field is empty or its text fails
     * Utils.isValidEmail; otherwise returns the text as read.
     */
    public String getEmail(TextView textView, int errMessageEmpty, int errMessageNotEmail)
            throws Validator.Error
    {
        try
        {
            return Helper.getEmail(textView, errMessageEmpty, errMessageNotEmail);
        }
        catch (Error e)
        {
            errors.add(e);
        }
        return null;
    }

    /**
     * Throws all recorded errors together and empties the list, so the same Validator can check
     * the next submit; with no errors it returns quietly.
     */
    public void assertIfNeeded() throws Validator.Error
    {
        if (!errors.isEmpty())
        {
            // The list is copied before clear(); without the copy the thrown MultipleError would
            // share the list and be emptied along with it.
            final MultipleError mError = new MultipleError(new ArrayList<>(errors));
            errors.clear();
            throw mError;
        }
    }

    /**
     * Appends an error found by the caller's own check, to be thrown with the rest by
     * assertIfNeeded.
     */
    public void addThrow(Error error)
    {
        errors.add(error);
    }

    /**
     * Wraps several errors so that one catch can mark every failing field; its own text is empty.
     */
    public static class MultipleError extends Error
    {
        private final List<Error> errors;

        public MultipleError(List<Error> errors)
        {
            super();
            this.errors = errors;
        }

        /**
         * Shows each wrapped error in list order, and each one calls requestFocus, so the last
         * focusable field ends up with focus.
         */
        @Override
        public void process()
        {
            for (Error error : errors)
                error.process();
        }

        /**
         * Every error writes into the same errorView, so only the last error's text stays visible.
         */
        @Override
        public void process(TextView errorView, int backgroundResNormal, int backgroundResError) {
            for (Error error : errors)
            error.process(errorView, backgroundResNormal, backgroundResError);
        }
    }

    /**
     * Ties one message to the view that produced it; view may be null, as in getSelected, when
     * there is no field to mark.
     */
    public static class SingleError extends Error
    {
        public final View view;

        /**
         * Resolves the string resource through the view's context, so this constructor needs a
         * non-null view.
         */
        public SingleError(View view, int error)
        {
            this(view, view.getContext().getText(error));
        }

        public SingleError(View view, CharSequence error)
        {
            this(view, error, view);
        }

        public SingleError(View view, CharSequence error, View errorView)
        {
            super(error);
            this.view = view;
        }

        /**
         * Marks a TextView with its built-in error popup and clears that error on the first edit.
         * It calls view.requestFocus() before any check, so it needs a non-null view.
         */
        @Override
        public void process()
        {
            final TextWatcher textWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    final TextView t = (TextView) view;
                    t.setError(null);
                    // The watcher removes itself through a posted Runnable, so the removal runs
                    // after the current text-change dispatch rather than inside it.
                    final TextWatcher o = this;
                    view.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            t.removeTextChangedListener(o);
                        }
                    });
                }
            };

            view.requestFocus();
            if (view instanceof TextView)
            {
                final TextView t = (TextView) view;
                t.setError(errorText);
                t.addTextChangedListener(textWatcher);
            }
        }

        /**
         * Shows the message in a separate errorView instead of the field's popup, and optionally
         * swaps the field's background; a resource id of 0 leaves that background alone. The first
         * edit hides errorView, restores the normal background and detaches the watcher.
         */
        @Override
        public void process(final TextView errorView, final int backgroundResNormal, final int backgroundResError) {

            final TextWatcher textWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    errorView.setVisibility(View.GONE);
                    if (view != null)
                    {
                        if(backgroundResNormal!=0)
                        view.setBackgroundResource(backgroundResNormal);
                        if (view instanceof TextView)
                        {
                            final TextView t = (TextView) view;
                            final TextWatcher o = this;
                            view.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    t.removeTextChangedListener(o);
                                }

                            });
                        }
                    }
                }
            };

            errorView.setText(errorText);
            errorView.setVisibility(View.VISIBLE);
            // A null view, as from getSelected, gets no watcher, so nothing hides errorView on a
            // later edit; a non-TextView view likewise keeps its error background.
            if (view != null)
            {
                if(backgroundResError!=0)
                view.setBackgroundResource(backgroundResError);
                view.requestFocus();
                if (view instanceof TextView)
                {
                    final TextView t = (TextView) view;
                    t.addTextChangedListener(textWatcher);
                }
            }
        }

    }

    /**
     * Base of all validation failures: errorText keeps the original CharSequence, so styled
     * resource text survives, while the exception message holds its plain string form.
     */
    public abstract static class Error extends Exception
    {
        protected final CharSequence errorText;

        /**
         * Leaves errorText empty and sets no exception message; MultipleError relies on its
         * children's texts instead.
         */
        public Error()
        {
            this.errorText = "";
        }

        public Error(CharSequence detailMessage)
        {
            super(detailMessage.toString());
            this.errorText = detailMessage;
        }

        public abstract void process();

        /**
         * Passing 0 for both backgrounds leaves the field's background untouched.
         */
        public void process(TextView errorView){process(errorView,0,0);}

        public abstract void process(TextView errorView, int backgroundResNormal, int backgroundResError);
    }

    /**
     * Stateless checks that throw a SingleError on the first failure. Overloads taking resource
     * ids resolve messages through the widget's context; String overloads take the text
     * ready-made.
     */
    public static class Helper
    {
        public static String getNotEmpty(TextView textView, int errMessageEmpty) throws Validator.Error
        {
            return getNotEmpty(textView, textView.getContext().getString(errMessageEmpty));
        }

        /**
         * TextUtils.isEmpty rejects only an empty string, so a field of spaces passes and is
         * returned as typed.
         */
        public static String getNotEmpty(TextView textView, String errMessageEmpty) throws Validator.Error
        {
            final String result = textView.getText().toString();
            if (TextUtils.isEmpty(result))
                throw new SingleError(textView, errMessageEmpty);
            return result;
        }

        public static long getLong(TextView textView, int errMessageEmpty, int errMessageInvalid)
                throws Validator.Error
        {
            final String result = getNotEmpty(textView, errMessageEmpty);
            try
            {
                // Long.valueOf rejects non-digits such as 12a and values beyond Long's range such
                // as 9223372036854775808; both are reported with errMessageInvalid.
                return Long.valueOf(result);
            } catch (NumberFormatException e)
            {
                throw new SingleError(textView, errMessageInvalid);
            }
        }

        public static Date getDate(TextView textView, String errMessageEmpty, DateFormat dateFormat)
                throws Validator.Error
        {
            final String date = getNotEmpty(textView, errMessageEmpty);

            try
            {
                return dateFormat.parse(date);
            } catch (ParseException e)
            {
                // An unparsable date reuses the empty-field message, since no separate message is
                // taken.
                throw new SingleError(textView, errMessageEmpty);
            }
        }

        public static String getLargeText(TextView textView, int errMessageEmpty, int length, int errMessageShort)
                throws Validator.Error
        {
            String result = getNotEmpty(textView, errMessageEmpty);

            // With length 6, abcde (5 characters) fails with errMessageShort, while abcdef passes.
            if (result.length() < length)
                throw new SingleError(textView, errMessageShort);
            return result;
        }

        public static String getLargeText(TextView textView, String errMessageEmpty, int length, String errMessageShort)
                throws Validator.Error
        {
            String result = getNotEmpty(textView, errMessageEmpty);

            if (result.length() < length)
                throw new SingleError(textView, errMessageShort);
            return result;
        }

        public static String getEmail(TextView textView, int errMessageEmpty, int errMessageNotEmail)
                throws Validator.Error
        {
            final String result = getNotEmpty(textView, errMessageEmpty);
            if (!Utils.isValidEmail(result))
                throw new SingleError(textView, errMessageNotEmail);
            return result;
        }

        public static String getPhone(TextView textView, String errMessageEmpty, String errMessageNotPhone)
                throws Validator.Error {
            final String result = getNotEmpty(textView, errMessageEmpty);
            if (!Utils.isValidPhone(result))
                throw new SingleError(textView, errMessageNotPhone);
            return result;
        }

        public static String getPhone(TextView textView, int errMessageEmpty, int errMessageNotPhone)
                throws Validator.Error {
            final String result = getNotEmpty(textView, errMessageEmpty);
            if (!Utils.isValidPhone(result))
                throw new SingleError(textView, errMessageNotPhone);
            return result;
        }

        public static String getEmail(TextView textView, String errMessageEmpty, String errMessageNotEmail)
                throws Validator.Error
        {
            final String result = getNotEmpty(textView, errMessageEmpty);
            if (!Utils.isValidEmail(result))
                throw new SingleError(textView, errMessageNotEmail);
            return result;
        }

        /**
         * Position 0 is treated as a prompt entry and rejected along with INVALID_POSITION (-1).
         * The error carries no view, so it must be shown through a process overload that takes an
         * errorView. The cast to O is unchecked, so a wrong type only surfaces as a
         * ClassCastException in the caller.
         */
        public static <O> O getSelected(Spinner spinner, int errMessageUnselected)
                throws Validator.Error
        {
            final int selected = spinner.getSelectedItemPosition();
            if (selected == 0 || selected == Spinner.INVALID_POSITION)
                throw new SingleError(null, spinner.getContext().getString(errMessageUnselected));
            return (O) spinner.getAdapter().getItem(selected);
        }

        /**
         * Returns the first adapter item whose toString exactly and case-sensitively equals the
         * typed text, or null when no item matches, including when the adapter is empty.
         */
        public static <O> O getValueIfSelected(AutoCompleteTextView autoCompleteTextView)
        {
            final String text = autoCompleteTextView.getText().toString();
            final Adapter adapter = autoCompleteTextView.getAdapter();
            final int count = adapter.getCount();
            Object item;
            for (int i = 0; i < count; i++)
                if ((item = adapter.getItem(i)).toString().equals(text))
                    return (O) item;
            return null;
        }
    }
}
