package com.welnonia.miqarerx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.models.MedReview;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Shared helpers: unreachable-branch assertions, date texts, signature PNG bytes, input checks,
 * connectivity, med review labels and spinners with user-added values.
 */
public class Utils {

    // Unreachable branches

    /**
     * Returned rather than thrown, so callers can write "throw Utils.wtf();" where the compiler
     * needs a throw.
     */
    public static RuntimeException wtf() {
        return new IllegalStateException("wtf?");
    }

    public static void throwWtf() {
        throw wtf();
    }

    // Dates; a null date gives an empty text

    public static String date(final Date date) {
        return format("MMM d, yyyy", date);
    }

    public static String dateAndTime(final Date date) {
        return format("MMM d, yyyy HH:mm", date);
    }

    public static String shortDate(final Date date) {
        return format("MMM d", date);
    }

    public static String shortTime(final Date date) {
        return format("HH:mm", date);
    }

    private static String format(final String pattern, final Date date) {
        // A new format each call, because SimpleDateFormat is not thread-safe.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    // Signature images

    public static Bitmap bitmapFromPngBytes(final byte[] png) {
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public static byte[] bitmapToPngBytes(final Bitmap bitmap) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    // Input checks

    public static boolean isValidEmail(final CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(final CharSequence phone) {
        return !TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches();
    }

    // Connectivity

    public static boolean isInternetConnection(final Context context) {
        final ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Med reviews

    /**
     * Items the review keeps (checked); the rest are discontinued.
     */
    public static int getContinueItemsCount(final MedReview review) {
        int count = 0;
        if (review.items != null) {
            for (MedReview.Item item : review.items) {
                if (item.checked) count++;
            }
        }
        return count;
    }

    /**
     * Label of a MedReview.Status name or of a doctor's decision ("approved", "declined",
     * "amended"); for example "sent_to_doctor" gives "Sent to doctor". Null gives "".
     */
    public static String getStatusDisplayedName(final String status) {
        if (TextUtils.isEmpty(status)) return "";
        final String name = MedReview.Status.amend.name().equals(status) ? "amended" : status;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' ');
    }

    // Spinners

    /**
     * Fills the spinner with the array's entries, then the custom values, then the selected value
     * if none of them has it, and last the array's last entry (the one that adds a custom value).
     * The adapter is mutable; values inserted into it later are also added to customValues (when
     * given), so the caller can keep them across recreation. Selects selected, else the first.
     */
    public static ArrayAdapter<String> setSpinContent(
            final Spinner spinner,
            final int arrayRes,
            final String selected,
            final ArrayList<String> customValues,
            final Context context) {

        final String[] entries = context.getResources().getStringArray(arrayRes);
        final String addCustom = entries[entries.length - 1];
        final ArrayList<String> values = new ArrayList<>(Arrays.asList(entries).subList(0, entries.length - 1));

        if (customValues != null) {
            for (String value : customValues) {
                if (!values.contains(value)) values.add(value);
            }
        }
        if (selected != null && !values.contains(selected) && !selected.equals(addCustom)) {
            values.add(selected);
            if (customValues != null) customValues.add(selected);
        }
        values.add(addCustom);

        final ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values) {
                @Override
                public void insert(final String value, final int index) {
                    super.insert(value, index);
                    if (customValues != null) customValues.add(value);
                }
            };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final int position = selected == null ? -1 : values.indexOf(selected);
        spinner.setSelection(Math.max(position, 0));
        return adapter;
    }

    // Demo

    public static void showDemoToast() {
        Toast.makeText(App.getInstance(), "Not available in the demo", Toast.LENGTH_SHORT).show();
    }
}
