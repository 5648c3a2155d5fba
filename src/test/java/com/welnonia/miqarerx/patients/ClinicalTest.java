package com.welnonia.miqarerx.patients;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.AppTest;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.PatientDetailActivity;
import com.welnonia.miqarerx.models.IDisplayable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the clinical screens' tests: screens open over each other and come back as on a phone
 * (the one below pauses and stops, then restarts and gets the result).
 */
public abstract class ClinicalTest extends AppTest {

    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final Map<Activity, ShadowActivity.IntentForResult> starts = new HashMap<>();

    /** Signs in as the doctor and returns the patient list the app starts with, once loaded. */
    protected ListView patients() {
        ListView list = patients(LoginCredentials.DOCTOR);
        waitFor(() -> list.getCount() == 6);
        return list;
    }

    /** Signs in as the user and returns the patient list the app starts with, once it has rows. */
    protected ListView patients(LoginCredentials user) {
        Activity signIn = signIn(user);
        waitFor(() -> shadowOf(signIn).peekNextStartedActivityForResult() != null);
        ListView list = (ListView) open(signIn, Activity.class).findViewById(R.id.list_patients);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** Opens the patient in that row of the list. */
    protected PatientDetailActivity detail(ListView list, int position) {
        tapRow(list, position);
        waitFor(() -> shadowOf((Activity) list.getContext()).peekNextStartedActivityForResult() != null);
        PatientDetailActivity detail = open((Activity) list.getContext(), PatientDetailActivity.class);
        waitFor(() -> !text(detail, R.id.txt_patient_name).isEmpty());
        return detail;
    }

    /** The screen the app started last from `from`, shown over it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertTrue("nothing started", started != null);
        shadowOf(from).getNextStartedActivity();
        ActivityController<?> below = controllers.get(from);
        if (below != null) below.pause();
        ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(
                classOf(started.intent), copy(started.intent)).setup();
        if (below != null) below.stop();
        T activity = controller.get();
        assertTrue(activity.getClass().getName(), type.isInstance(activity));
        controllers.put(activity, controller);
        parents.put(activity, from);
        starts.put(activity, started);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** An intent as another screen gets it: its extras written to a parcel and read back. */
    private static Intent copy(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns the phone: the screen is made again from its saved state, as the system does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T rotate(T activity) {
        ActivityController<T> controller = ((ActivityController<T>) controllers.remove(activity)).recreate();
        controllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The screen, once finished, goes and the one below comes back with its result. */
    protected void back(Activity child) {
        waitFor(child::isFinishing);
        Activity parent = parents.get(child);
        ActivityController<?> controller = controllers.remove(child);
        controller.pause();
        controllers.get(parent).restart();
        ShadowActivity.IntentForResult started = starts.remove(child);
        if (started.requestCode >= 0)
            shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), copy(shadowOf(child).getResultIntent()));
        controllers.get(parent).resume();
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down. */
    protected static void pull(Activity activity, int id) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(id))).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String row(ListView list, int position) {
        return ((IDisplayable) list.getAdapter().getItem(position)).getDisplayedName();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown view with that text. */
    protected static View withText(View root, String text) {
        View found = find(root, text);
        assertTrue("no " + text, found != null);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into an address field and picks the first suggestion from the drop-down. */
    protected static void address(Activity activity, int field, String typed) {
        AutoCompleteTextView view = (AutoCompleteTextView) activity.findViewById(field).findViewById(R.id.autocomplete_address);
        view.setText(typed);
        waitFor(() -> view.getAdapter().getCount() > 0);
        view.showDropDown();
        tapRow(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), 0);
    }

    protected static JsonObject patient(int id) {
        return server().db.patient(id);
    }
}
