/*
 * Robolectric tests that drive the app's screens as a doctor or a pharmacist: they sign in, choose
 * drugs and patients, write prescriptions into Rx orders, choose a pharmacy with or without a
 * device location, sign and send orders, and schedule delivery. Each step's outcome is checked
 * twice, on the views and on the server's JSON read back through get. Every activity a test shows
 * is kept in `shown` with its ActivityController, and its request code in `requests`. open takes
 * the intent the starting screen fired last and pauses and stops that screen; back needs the child
 * to be finishing, destroys it, then restarts the parent, hands over the result and resumes it.
 * Each open is therefore paired with a back once the child finishes, and a test must call finish
 * or onBackPressed itself when the screen does not close on its own.
 */
package com.welnonia.miqarerx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.activities.DrugChooseActivity;
import com.welnonia.miqarerx.activities.DrugFiltersActivity;
import com.welnonia.miqarerx.activities.DrugManageActivity;
import com.welnonia.miqarerx.activities.FullOrdersHistoryActivity;
import com.welnonia.miqarerx.activities.FullPrescriptionsHistoryActivity;
import com.welnonia.miqarerx.activities.OrderDetailActivity;
import com.welnonia.miqarerx.activities.OrderScheduleForDeliveryActivity;
import com.welnonia.miqarerx.activities.PatientChooseActivity;
import com.welnonia.miqarerx.activities.PatientDetailActivity;
import com.welnonia.miqarerx.activities.PatientCreateOrEditActivity;
import com.welnonia.miqarerx.activities.PatientDiagnoseChooseActivity;
import com.welnonia.miqarerx.activities.PatientManageActivity;
import com.welnonia.miqarerx.activities.PharmacyChooseActivity;
import com.welnonia.miqarerx.activities.PharmacyListActivity;
import com.welnonia.miqarerx.activities.PrescriptionActivity;
import com.welnonia.miqarerx.activities.SignViewActivity;
import com.welnonia.miqarerx.activities.SignatureActivity;
import com.welnonia.miqarerx.adapters.SideMenuAdapter;
import com.welnonia.miqarerx.fragments.PharmaciesNearToFragment;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.fragments.dialog.OrderPreferredViaDialogFragment;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.Pharmacy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drugs, prescriptions and Rx orders, from the doctor to the pharmacy.
 */
public class OrdersTest extends AppTest {

    /**
     * Browses drugs from the side menu: the recent list, favourites, searches, the plan and
     * favourites filters, and the product dialog for a drug that has several products.
     */
    @Test
    public void drugsFromTheSideMenu() {
        // open checks that the screen signIn returns has just started the patient list, and takes
        // that started intent off its queue.
        Activity home = open(signIn(LoginCredentials.DOCTOR), PatientManageActivity.class);
        DrugManageActivity drugs = sideMenu(home, R.string.side_menu_drugs, DrugManageActivity.class);
        ListView list = drugs.findViewById(R.id.list_drugs);
        // The rows come from the server, so they are read only once the adapter holds at least
        // one.
        waitFor(() -> list.getCount() > 0);
        // Recent drugs under "All": the whole history; then star Salbutamol and unstar it.
        assertEquals(Arrays.asList("Lisinopril", "Salbutamol", "Acetaminophen", "Metformin"), rows(list));
        // With no search and no filter, the header reads "recent" to match the history shown.
        assertEquals("recent", text(drugs, R.id.text_drug_recent));
        // Row 1 is Salbutamol, going by the list asserted just above.
        tap(shownRow(list, 1).findViewById(R.id.image_drug_favourite));
        // The star is checked on the server rather than on the icon: the JSON text of the
        // "favourites" member must name the drug, and the next wait must see it gone again.
        waitFor(() -> get("/drug").getAsJsonObject().get("favourites").toString().contains("Salbutamol"));
        tap(shownRow(list, 1).findViewById(R.id.image_drug_favourite));
        waitFor(() -> !get("/drug").getAsJsonObject().get("favourites").toString().contains("Salbutamol"));

        // A search in all drugs, then in "Private Plan"; the favourites, and a search in them.
        search(drugs, R.id.menu_search_drugs, "ine");
        waitFor(() -> rows(list).equals(Arrays.asList("Insulin glargine", "Levothyroxine")));
        assertEquals("All", text(drugs, R.id.text_drug_recent));
        // filter goes through DrugFiltersActivity and back, so the list is asked for again under
        // the new filter while the search stays in force.
        filter(drugs, "Private Plan");
        waitFor(() -> rows(list).equals(Arrays.asList("Levothyroxine")));
        assertEquals("Private Plan", text(drugs, R.id.text_drug_recent));
        // The search is cleared first, so Favourites shows its whole set, Metformin and
        // Atorvastatin, rather than the matches for "ine".
        search(drugs, R.id.menu_search_drugs, "");
        filter(drugs, "Favourites");
        assertEquals(Arrays.asList("Metformin", "Atorvastatin"), rows(list));
        search(drugs, R.id.menu_search_drugs, "form");
        waitFor(() -> rows(list).equals(Arrays.asList("Metformin")));

        // Metformin has three products: the dialog lists them and the one tapped goes on to a patient.
        tapRow(list, rows(list).indexOf("Metformin"));
        // The product chooser is an AlertDialog built with a list. Waiting for getListView to be
        // non-null tells it apart from a dialog that has no list.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView products = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList("Metformin 500 mg tablet", "Metformin 850 mg tablet", "Metformin ER 1000 mg tablet"), rows(products));
        // Position 1 is the 850 mg tablet. open then checks that picking it made the drugs screen
        // start the patient chooser.
        tapRow(products, 1);
        open(drugs, PatientChooseActivity.class);
    }

    /**
     * Creates an order from a patient's page with every prescription field filled in, and checks
     * each value the server stored.
     */
    @Test
    public void newOrderFromAPatient() {
        PatientDetailActivity patient = patient(LoginCredentials.DOCTOR, "Maria Lopez");
        // The add button starts the drug chooser, and drug picks Lisinopril and returns its result
        // to the patient screen.
        click(patient, R.id.btn_order_add);
        drug(patient, "Lisinopril");

        // Once it has the drug result, the patient screen starts the prescription form.
        PrescriptionActivity rx = open(patient, PrescriptionActivity.class);
        assertEquals("Lisinopril 10 mg tablet", text(rx, R.id.txt_drug_name));
        type(rx, R.id.edit_drug_qty, "30");
        check(rx, R.id.checkbox_drug_refill);
        type(rx, R.id.edit_drug_number_of_refills, "2");
        type(rx, R.id.edit_dosage_value, "2");
        select(rx, R.id.spinner_dosage_when, 1);
        select(rx, R.id.spinner_dosage_every, 2);
        type(rx, R.id.edit_duration, "3");
        Spinner duration = rx.findViewById(R.id.spinner_duration);
        // The last duration entry raises a dialog for a custom unit instead of picking a fixed
        // one.
        select(rx, R.id.spinner_duration, duration.getCount() - 1);
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.edit_custom)).setText("fortnight(s)");
        // The positive button applies the typed unit, which is sent later as duration_range.
        tap(custom.getButton(AlertDialog.BUTTON_POSITIVE));
        // Turned, the screen keeps the custom duration.
        rx = recreate(rx);
        // rx now refers to the recreated instance, so every later step acts on the screen that is
        // actually showing.
        check(rx, R.id.checkbox_drug_adm_check);
        check(rx, R.id.checkbox_drug_insulin_pre_check);
        type(rx, R.id.edit_drug_note, "In the morning");
        click(rx, R.id.btn_prescription_diagnose);
        PatientDiagnoseChooseActivity diagnoses = open(rx, PatientDiagnoseChooseActivity.class);
        ListView dl = diagnoses.findViewById(R.id.list_content);
        // Diagnoses are read from the dated-content text of each row. Tapping Hypertension
        // finishes the chooser with it as the result.
        tapRow(dl, rows(dl, R.id.txt_dated_content).indexOf("Hypertension"));
        back(diagnoses, rx);
        assertEquals("Hypertension", text(rx, R.id.text_prescription_diagnose));
        // Adding the prescription finishes the form, and back delivers its result to the patient
        // screen, which then starts the new order's detail.
        tapMenu(rx, R.id.menu_drug_add);
        waitFor(rx::isFinishing);
        back(rx, patient);

        OrderDetailActivity order = open(patient, OrderDetailActivity.class);
        waitFor(() -> text(order, R.id.txt_order_state).equals("Draft"));
        // The id is the title with its prefix removed; for example "Rx Order #803" gives "803",
        // which is then used in the server query.
        String id = text(order, R.id.txt_order_name).replace("Rx Order #", "");
        assertEquals("Maria Lopez", text(order, R.id.txt_order_patient));
        JsonObject item = get("/order?id=" + id).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        // fields keeps the order of the names it is given and reads every value with getAsString,
        // so booleans print as true and numbers as plain digits. A missing key would print as null
        // and fail the comparison.
        assertEquals("{qty=30, number_of_refills=2, dosage_value=2, duration_value=3, duration_range=fortnight(s), adm_with_food=true, "
                + "insulin_pre_check=true, drug_product_id=641, notes=In the morning, diagnose_id=421}", fields(item, "qty", "number_of_refills",
                "dosage_value", "duration_value", "duration_range", "adm_with_food", "insulin_pre_check", "drug_product_id", "notes", "diagnose_id"));
    }

    /**
     * Starts from the drugs menu instead of the patient: drug, then patient, then prescription,
     * and the order lands on the patient chosen.
     */
    @Test
    public void newOrderFromTheDrugsMenu() {
        Activity home = open(signIn(LoginCredentials.DOCTOR), PatientManageActivity.class);
        DrugManageActivity drugs = sideMenu(home, R.string.side_menu_drugs, DrugManageActivity.class);
        ListView list = drugs.findViewById(R.id.list_drugs);
        waitFor(() -> list.getCount() > 0);
        // Lisinopril goes straight to the patient chooser with no product dialog, so the test only
        // waits for a started activity.
        tapRow(list, rows(list).indexOf("Lisinopril"));
        waitFor(() -> shadowOf(drugs).peekNextStartedActivity() != null);
        PatientChooseActivity choose = open(drugs, PatientChooseActivity.class);
        ListView patients = choose.findViewById(R.id.list_patients);
        waitFor(() -> rows(patients).contains("Maria Lopez"));
        // Choosing a patient finishes the chooser, and back returns that patient to the drugs
        // screen.
        tapRow(patients, rows(patients).indexOf("Maria Lopez"));
        waitFor(choose::isFinishing);
        back(choose, drugs);

        // With drug and patient both known, the drugs screen starts the prescription form.
        PrescriptionActivity rx = open(drugs, PrescriptionActivity.class);
        type(rx, R.id.edit_drug_qty, "60");
        tapMenu(rx, R.id.menu_drug_add);
        back(rx, drugs);
        // After the form closes, the drugs screen starts the patient's detail, which then starts
        // the new order's detail by itself.
        PatientDetailActivity patient = open(drugs, PatientDetailActivity.class);
        waitFor(() -> shadowOf(patient).peekNextStartedActivity() != null);
        OrderDetailActivity order = open(patient, OrderDetailActivity.class);
        waitFor(() -> text(order, R.id.txt_order_state).equals("Draft"));
        assertEquals("Maria Lopez", text(order, R.id.txt_order_patient));
        String id = text(order, R.id.txt_order_name).replace("Rx Order #", "");
        JsonObject created = get("/order?id=" + id).getAsJsonObject();
        // The server stores the order against the patient chosen in the list, which has id 101.
        assertEquals(101, created.get("patient_id").getAsInt());
        assertEquals("{qty=60, drug_product_id=641}", fields(created.getAsJsonArray("items").get(0).getAsJsonObject(), "qty", "drug_product_id"));
    }

    /**
     * Changes a draft order's items: add, edit and delete them from the order's preview, then
     * delete one more from the full items list.
     */
    @Test
    public void draftOrderItems() {
        PatientDetailActivity patient = patient(LoginCredentials.DOCTOR, "Maria Lopez");
        // Order 801 starts with three items shown in its preview.
        OrderDetailActivity order = order(patient, 801);
        LinearLayout items = order.findViewById(R.id.ll_order_detail_preview_items);
        assertEquals(3, items.getChildCount());

        // A Salbutamol item.
        prescribe(order, R.id.btn_drug_add, "Salbutamol", "2");
        // Items are checked on the server by drug_name, which holds the full product name and not
        // the name picked in the list.
        waitFor(() -> itemNames(801).contains("Salbutamol 100 mcg/dose inhaler (200 doses)"));

        // Edit one, delete one.
        tap(row(items, "Amoxicillin 500 mg capsule"));
        PrescriptionActivity edit = open(order, PrescriptionActivity.class);
        type(edit, R.id.edit_drug_qty, "28");
        tapMenu(edit, R.id.menu_drug_save);
        waitFor(edit::isFinishing);
        back(edit, order);
        // A substring of the order's JSON text is enough to see the new quantity.
        assertTrue(get("/order?id=801").toString().contains("\"qty\":28"));
        View amoxicillin = row(items, "Amoxicillin 500 mg capsule");
        // The row has to be shown and enabled, and performLongClick returns true only if a
        // long-click listener handled it. That listener raises the confirm dialog.
        assertTrue(amoxicillin.isShown() && amoxicillin.isEnabled() && amoxicillin.performLongClick());
        confirm(order);
        // The item must be gone from the server and from the preview, because the two are
        // refreshed separately.
        waitFor(() -> !itemNames(801).contains("Amoxicillin 500 mg capsule") && !shows(items, "Amoxicillin 500 mg capsule"));

        // The full list: all four items; one deleted there.
        click(order, R.id.btn_full_order_items_history);
        // The full list's names, taken as a set, must equal the server's: three at the start, plus
        // Salbutamol, minus Amoxicillin.
        FullPrescriptionsHistoryActivity full = open(order, FullPrescriptionsHistoryActivity.class);
        ListView all = full.findViewById(R.id.list_order_items);
        assertEquals(itemNames(801), new HashSet<>(rows(all, R.id.txt_dated_content)));
        int metformin = rows(all, R.id.txt_dated_content).indexOf("Metformin 850 mg tablet");
        // The long-click listener is called directly, with the row's position passed as its id as
        // well, and the row's view is taken from shownRow.
        assertTrue(all.getOnItemLongClickListener().onItemLongClick(all, shownRow(all, metformin), metformin, metformin));
        confirm(full);
        // Deleting one of four leaves three rows once the server has answered.
        waitFor(() -> all.getCount() == 3);
        assertEquals(new HashSet<>(rows(all, R.id.txt_dated_content)), itemNames(801));
        assertTrue(!itemNames(801).contains("Metformin 850 mg tablet"));
    }

    /** Back from the full items list, the order shows what the server holds. */
    @Test
    public void orderShowsItsItemsAfterTheFullList() {
        OrderDetailActivity order = order(patient(LoginCredentials.DOCTOR, "Maria Lopez"), 801);
        LinearLayout items = order.findViewById(R.id.ll_order_detail_preview_items);
        // Each preview row carries its Order.Item in its tag, which gives the displayed name to
        // delete from the full list.
        String first = ((Order.Item) items.getChildAt(0).getTag()).getDisplayedName();
        click(order, R.id.btn_full_order_items_history);
        FullPrescriptionsHistoryActivity full = open(order, FullPrescriptionsHistoryActivity.class);
        ListView all = full.findViewById(R.id.list_order_items);
        int row = rows(all, R.id.txt_dated_content).indexOf(first);
        assertTrue(all.getOnItemLongClickListener().onItemLongClick(all, shownRow(all, row), row, row));
        confirm(full);
        waitFor(() -> all.getCount() == 3);
        // onBackPressed finishes the full list, which back requires before it returns to the
        // order.
        full.onBackPressed();
        back(full, order);
        // When the order shows again, its preview must drop the deleted row and hold as many rows
        // as the server has items.
        waitFor(() -> !shows(items, first));
        assertEquals(itemNames(801).size(), items.getChildCount());
    }

    /**
     * The doctor sends order 801 for delivery to the pharmacy nearest the device. The test checks
     * the signature rule and the read-only view of the order once it has been sent.
     */
    @Test
    public void sendToThePharmacy() {
        // The GPS provider is enabled with fine location granted, but there is no position until
        // fix is called.
        LocationManager locations = location(true);
        PatientDetailActivity patient = patient(LoginCredentials.DOCTOR, "Maria Lopez");
        // Two new orders first: the profile offers all orders once there are more than three.
        for (int i = 0; i < 2; i++) {
            // Each pass adds a Salbutamol prescription, and the patient screen then opens the new
            // draft order's detail.
            prescribe(patient, R.id.btn_order_add, "Salbutamol", "1");
            OrderDetailActivity draft = open(patient, OrderDetailActivity.class);
            waitFor(() -> text(draft, R.id.txt_order_state).equals("Draft"));
            // The draft is closed with back so that back() finds it finishing.
            draft.onBackPressed();
            back(draft, patient);
        }
        // The full-history button appears only once the patient has more than three orders, so the
        // two new drafts are what make it show.
        waitFor(() -> patient.findViewById(R.id.btn_full_orders_history).isShown());
        click(patient, R.id.btn_full_orders_history);
        FullOrdersHistoryActivity orders = open(patient, FullOrdersHistoryActivity.class);
        ListView list = orders.findViewById(R.id.list_content);
        // The two new drafts take the first two rows, so orders 801 and 802 are rows 2 and 3, and
        // row 2 is the one opened below.
        assertEquals(Arrays.asList("Rx Order #801", "Rx Order #802"), rows(list, R.id.txt_order_name).subList(2, 4));
        assertEquals(Arrays.asList("Draft", "Draft", "Draft", "Sent to Pharmacy"), rows(list, R.id.txt_order_state));
        tapRow(list, 2);
        OrderDetailActivity order = open(orders, OrderDetailActivity.class);
        waitFor(() -> text(order, R.id.txt_order_state).equals("Draft"));

        // Delivery, from the pharmacy nearest to the device (the patient's page lists those near her).
        PharmacyChooseActivity choose = pharmacies(order, R.id.radio_btn_order_preferred_via_delivery);
        // fix waits until the chooser has registered for location updates before it reports this
        // position.
        fix(locations, 49.2490, -123.0020);
        // One page lists pharmacies near the patient's address, the other pharmacies near the
        // device, each ordered nearest first.
        ListView nearPatient = page(choose, PharmaciesNearToFragment.NearToPatient.class), nearHere = page(choose, PharmaciesNearToFragment.NearToLocation.class);
        waitFor(() -> nearPatient.getCount() == 5 && nearHere.getCount() == 5);
        assertEquals("Maple Street Pharmacy", rows(nearPatient, R.id.text_pharmacy_name).get(0));
        assertEquals("Willow Way Pharmacy", rows(nearHere, R.id.text_pharmacy_name).get(0));
        // The tab is switched before the tap, so the pharmacy chosen comes from the device's page.
        click(choose, R.id.tab_near_to_here);
        tapRow(nearHere, 0);
        back(choose, order);

        // An empty signature is refused; a drawn one sends the order.
        SignatureActivity sign = open(order, SignatureActivity.class);
        // With nothing drawn, done only shows a toast, and the signature screen stays open.
        tapMenu(sign, R.id.menu_sign_done);
        assertEquals("You must sign the Rx Order before you can submit it.", ShadowToast.getTextOfLatestToast());
        assertTrue(!sign.isFinishing());
        // stroke draws on the signature view, so the next done is accepted and finishes the
        // screen.
        stroke(sign.findViewById(R.id.sign_view));
        tapMenu(sign, R.id.menu_sign_done);
        // The signature's result reaches the order, which sends it and then finishes itself.
        back(sign, order);
        waitFor(order::isFinishing);
        assertEquals(order.getString(R.string.successful_order_sign), ShadowToast.getTextOfLatestToast());
        // pharmacy_id 704 is the Willow Way pharmacy tapped on the device's page, which the sent
        // order shows below.
        assertEquals("{status=sent_to_pharmacy, pharmacy_id=704, preferred_via=delivery, has_doctor_sign=true}",
                fields(get("/order?id=801").getAsJsonObject(), "status", "pharmacy_id", "preferred_via", "has_doctor_sign"));

        // The list shows it sent; its items are read-only now and its doctor signature opens.
        back(order, orders);
        // The state is read on the row whose name is #801, since the row order need not stay the
        // same.
        waitFor(() -> rows(list, R.id.txt_order_state).get(rows(list, R.id.txt_order_name).indexOf("Rx Order #801")).equals("Sent to Pharmacy"));
        tapRow(list, rows(list, R.id.txt_order_name).indexOf("Rx Order #801"));
        OrderDetailActivity sent = open(orders, OrderDetailActivity.class);
        waitFor(() -> text(sent, R.id.txt_order_state).equals("Sent to Pharmacy"));
        assertEquals("Willow Way Pharmacy", text(sent, R.id.txt_order_pharmacy));
        // Once sent, the order no longer offers the add-drug button.
        assertEquals(View.GONE, sent.findViewById(R.id.btn_drug_add).getVisibility());
        tap(row(sent.findViewById(R.id.ll_order_detail_preview_items), "Lisinopril 10 mg tablet"));
        PrescriptionActivity rx = open(sent, PrescriptionActivity.class);
        // An item of a sent order opens with its quantity disabled and its save action hidden.
        assertTrue(!rx.findViewById(R.id.edit_drug_qty).isEnabled());
        assertTrue(!shadowOf(rx).getOptionsMenu().findItem(R.id.menu_drug_save).isVisible());
        // The read-only form does not finish by itself, so the test finishes it to satisfy back.
        rx.finish();
        back(rx, sent);
        click(sent, R.id.btn_order_signature_doctor);
        SignViewActivity view = open(sent, SignViewActivity.class);
        // The doctor's signature image is set only when it has been loaded, so the test waits for
        // a drawable.
        waitFor(() -> ((ImageView) view.findViewById(R.id.image_sign_view)).getDrawable() != null);
    }

    /**
     * Location permission granted but the GPS off: the user declines in the chooser's dialog and
     * gets pharmacies near the patient.
     */
    @Test
    public void declinedLocationShowsPharmaciesNearThePatient() {
        // GPS off and the network provider off, so no provider can give a position.
        location(false);
        OrderDetailActivity order = order(patient(LoginCredentials.DOCTOR, "Maria Lopez"), 801);
        // The log is cleared here so that the check below covers only messages written from the
        // chooser onward.
        ShadowLog.clear();
        PharmacyChooseActivity choose = pharmacies(order, R.id.radio_btn_order_preferred_via_pickup);
        // The left button of the confirmation dialog is the choice that goes on without the
        // device's location.
        assertTrue(tap(dialog(choose, ConfirmDialogFragment.TAG).findViewById(R.id.btn_confirmation_left)));
        // The looper is idled so that the fragment's work after the dialog closes runs before the
        // page is read.
        ShadowLooper.idleMainLooper();
        ListView near = page(choose, PharmaciesNearToFragment.NearToPatient.class);
        waitFor(() -> near.getCount() == 5);
        assertEquals("Maple Street Pharmacy", rows(near, R.id.text_pharmacy_name).get(0));
        // With no device position, the tab indicator is hidden, leaving only the patient's page.
        assertEquals(View.GONE, choose.findViewById(R.id.tab_indicator).getVisibility());
        // The patient's address goes to no log.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertTrue(log.msg, !log.msg.contains("1200 Maple Street"));
        tapRow(near, 0);
        // The chooser's result intent carries the chosen Pharmacy as a parcelable under
        // "pharmacy".
        assertEquals("Maple Street Pharmacy", ((Pharmacy) shadowOf(choose).getResultIntent().getParcelableExtra("pharmacy")).getDisplayedName());
    }

    /** Before the first fix a tab tapped does nothing and back stops the wait; a trip to the background keeps it. */
    @Test
    public void pharmaciesWaitForTheFirstFix() {
        LocationManager locations = location(true);
        OrderDetailActivity order = order(patient(LoginCredentials.DOCTOR, "Maria Lopez"), 801);
        PharmacyChooseActivity choose = pharmacies(order, R.id.radio_btn_order_preferred_via_pickup);
        // Before the first position arrives, tapping the tab is expected to have no effect.
        click(choose, R.id.tab_near_to_here);
        choose.onBackPressed();
        back(choose, order);
        // Once the chooser is gone, no location listener may remain registered with the manager.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        PharmacyChooseActivity again = pharmacies(order, R.id.radio_btn_order_preferred_via_pickup);
        // The second chooser is paused, has its state saved, is stopped, then restarted and
        // resumed, as on a trip to the background. fix then needs a listener registered again to
        // reach it.
        shown.get(again).pause().saveInstanceState(new Bundle()).stop().restart().resume();
        fix(locations, 49.2490, -123.0020);
        ListView near = page(again, PharmaciesNearToFragment.NearToLocation.class);
        waitFor(() -> near.getCount() == 5);
    }

    /** A refused location permission goes on without a location: the patient's pharmacies, and the order sent to one. */
    @Test
    public void refusedLocationPermissionShowsPharmaciesNearThePatient() {
        OrderDetailActivity order = order(patient(LoginCredentials.DOCTOR, "Maria Lopez"), 801);
        PharmacyChooseActivity choose = pharmacies(order, R.id.radio_btn_order_preferred_via_pickup);
        // answerPermissions is given false, standing for the user refusing the location
        // permission.
        answerPermissions(choose, false);
        ListView near = page(choose, PharmaciesNearToFragment.NearToPatient.class);
        waitFor(() -> near.getCount() == 5);
        // The first pharmacy near the patient is chosen, which the server records below as
        // pharmacy 701.
        tapRow(near, 0);
        back(choose, order);
        SignatureActivity sign = open(order, SignatureActivity.class);
        stroke(sign.findViewById(R.id.sign_view));
        tapMenu(sign, R.id.menu_sign_done);
        back(sign, order);
        waitFor(order::isFinishing);
        // Unlike the delivery test, the order here goes with pickup, and the check leaves out the
        // signature flag.
        assertEquals("{status=sent_to_pharmacy, pharmacy_id=701, preferred_via=pickup}",
                fields(get("/order?id=801").getAsJsonObject(), "status", "pharmacy_id", "preferred_via"));
    }

    /**
     * A patient without an address is sent to complete her profile; an address chosen from the
     * suggestions then gives pharmacies near her.
     */
    @Test
    public void patientCompletedWithAnAddressGetsPharmaciesNearIt() {
        LocationManager locations = location(true);
        PatientDetailActivity linda = patient(LoginCredentials.DOCTOR, "Linda Brown");
        // The chooser is shown directly, given the Parcelable patient that Linda's detail was
        // opened with.
        PharmacyChooseActivity choose = show(PharmacyChooseActivity.class, new Intent().putExtra("patient", (Parcelable) linda.getIntent().getParcelableExtra("patient")));
        // The right button of the confirmation dialog opens the patient's edit form.
        assertTrue(tap(dialog(choose, ConfirmDialogFragment.TAG).findViewById(R.id.btn_confirmation_right)));
        PatientCreateOrEditActivity edit = open(choose, PatientCreateOrEditActivity.class);
        // The facility checkbox is tapped before the address is typed into the patient profile's
        // address field.
        tap(edit.findViewById(R.id.checkbox_patient_facility));
        AutoCompleteTextView address = edit.findViewById(R.id.profile_patient).findViewById(R.id.autocomplete_address);
        address.setText("35 Willow");
        // Suggestions arrive asynchronously, so the dropdown is opened and its first row tapped
        // only once the adapter holds entries.
        waitFor(() -> address.getAdapter().getCount() > 0);
        address.showDropDown();
        // The dropdown's list belongs to the newest ListPopupWindow, which is where the suggestion
        // row can be tapped.
        tapRow(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), 0);
        click(edit, R.id.btn_patient_save);
        waitFor(edit::isFinishing);
        back(edit, choose);
        // The position is reported only after returning from the edit form, once the chooser has a
        // listener registered.
        fix(locations, 49.2817, -123.1207);
        ListView near = page(choose, PharmaciesNearToFragment.NearToPatient.class);
        waitFor(() -> near.getCount() == 5);
        assertEquals("Willow Way Pharmacy", rows(near, R.id.text_pharmacy_name).get(0));
    }

    /**
     * Lists all pharmacies and returns the one tapped as an OK result.
     */
    @Test
    public void pharmacyListReturnsTheTappedPharmacy() {
        open(signIn(LoginCredentials.DOCTOR), PatientManageActivity.class);
        // show builds the list directly from an empty intent, with nothing started before it.
        PharmacyListActivity pharmacies = show(PharmacyListActivity.class, new Intent());
        ListView list = pharmacies.findViewById(R.id.list_content);
        waitFor(() -> list.getCount() == 5);
        assertEquals(Arrays.asList("Maple Street Pharmacy", "Harbour Drugs"), rows(list, R.id.text_pharmacy_name).subList(0, 2));
        tapRow(list, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(pharmacies).getResultCode());
        // The second row, Harbour Drugs, comes back as the parcelable pharmacy with id 703.
        assertEquals(703, (int) ((Pharmacy) shadowOf(pharmacies).getResultIntent().getParcelableExtra("pharmacy")).getId());
    }

    /**
     * A pharmacist schedules a delivery for order 802. The offered window, the error for a missing
     * end time and the times sent must all follow the device's time zone.
     */
    @Test
    public void pharmacistSchedulesDelivery() throws Exception {
        // The default zone is saved here and put back in finally, so the zone change cannot leak
        // into other tests.
        TimeZone zone = TimeZone.getDefault();
        // A zone whose date is not UTC's now: UTC-12 before noon UTC, UTC+14 after.
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        // Etc zone names invert their sign, so Etc/GMT+12 is UTC-12. For example, at 09:00 UTC it
        // is 21:00 the previous day, and at 15:00 UTC, in UTC+14, it is 05:00 the next day, so the
        // device's date always differs from UTC's.
        try {
            OrderScheduleForDeliveryActivity schedule = schedule();
            // Offered: the device's today, from its next whole hour to the one after.
            Calendar next = Calendar.getInstance();
            // The offer starts at the next whole hour. At 14:37 the "HH:00" format gives 15:00
            // here, and after the second add it gives 16:00 for the end.
            next.add(Calendar.HOUR_OF_DAY, 1);
            // SimpleDateFormat and new Date use the default zone set above, so this is the
            // device's date and not UTC's.
            assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(schedule, R.id.edit_confirm_by_pharmacy_date));
            assertEquals(new SimpleDateFormat("HH:00").format(next.getTime()), text(schedule, R.id.edit_confirm_by_pharmacy_time_from));
            next.add(Calendar.HOUR_OF_DAY, 1);
            assertEquals(new SimpleDateFormat("HH:00").format(next.getTime()), text(schedule, R.id.edit_confirm_by_pharmacy_time_to));
            check(schedule, R.id.radio_btn_delivery_by_delivery);
            type(schedule, R.id.edit_confirm_by_pharmacy_time_from, "10:30");
            // The end time is cleared, so the first confirm must refuse with an error on that
            // field and keep the screen open.
            type(schedule, R.id.edit_confirm_by_pharmacy_time_to, "");
            confirm(schedule);
            assertEquals("Enter an end time", error(schedule, R.id.edit_confirm_by_pharmacy_time_to).toString());
            type(schedule, R.id.edit_confirm_by_pharmacy_time_to, "12:00");
            confirm(schedule);
            waitFor(schedule::isFinishing);
            // This reads the `shown` field: the SimpleDateFormat named shown is declared further
            // down, so it does not hide the field yet. schedule() opened only one order detail, so
            // the first match is that one.
            OrderDetailActivity order = (OrderDetailActivity) shown.keySet().stream().filter(a -> a instanceof OrderDetailActivity).findFirst().get();
            back(schedule, order);
            waitFor(() -> text(order, R.id.txt_order_state).equals("Open"));
            // Once the order is Open, the scheduling action is no longer offered.
            assertTrue(!shadowOf(order).getOptionsMenu().findItem(R.id.menu_order_schedule_for_delivery).isVisible());

            // The window sent is the one shown, in the device's zone.
            SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String date = text(schedule, R.id.edit_confirm_by_pharmacy_date);
            JsonArray deliveries = get("/delivery/order").getAsJsonObject().getAsJsonArray("orders");
            // The delivery just created is taken as the last entry in the server's list of
            // delivery orders.
            JsonObject delivery = deliveries.get(deliveries.size() - 1).getAsJsonObject();
            assertEquals(101, delivery.get("patient_id").getAsInt());
            // The shown date and times are parsed in the device's zone, so the millisecond values
            // must be exactly what the server holds for time_from and time_to.
            assertEquals(shown.parse(date + " 10:30").getTime(), delivery.get("time_from").getAsLong());
            assertEquals(shown.parse(date + " 12:00").getTime(), delivery.get("time_to").getAsLong());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Turned before its order has come, the order screen asks for it again and shows it. */
    @Test
    public void orderTurnedBeforeItComes() {
        // The order screen is recreated while the server is held, so its first request can only be
        // answered after the new instance exists.
        PatientDetailActivity patient = patient(LoginCredentials.DOCTOR, "Maria Lopez");
        ActivityController<? extends Activity> order;
        // Holding the server's db lock keeps the server from answering until the order screen has
        // been opened and recreated.
        synchronized (server().db) { // the server holds its answer meanwhile
            // opened is used instead of order because order would wait for the title, and the
            // title cannot come while the lock is held.
            order = shown.get(opened(patient, 801));
            order.recreate();
        }
        // After the lock is released, the recreated screen must still ask for the order and show
        // it.
        waitFor(() -> text(order.get(), R.id.txt_order_state).equals("Draft"));
        assertEquals("Rx Order #801", text(order.get(), R.id.txt_order_name));
    }

    /**
     * Confirming with the form's defaults sets order 802 to waiting for pickup.
     */
    @Test
    public void pharmacistConfirmsPickup() {
        // Nothing is changed before confirming, so the defaults decide the outcome.
        OrderScheduleForDeliveryActivity schedule = schedule();
        confirm(schedule);
        waitFor(schedule::isFinishing);
        assertEquals("waiting_for_pickup", get("/order?id=802").getAsJsonObject().get("status").getAsString());
    }

    /** The pharmacist opens the order sent to their pharmacy and its scheduling. */
    private OrderScheduleForDeliveryActivity schedule() {
        // Order 802 is the one already sent to the pharmacy, and the pharmacist must see it in
        // that state before scheduling.
        OrderDetailActivity order = order(patient(LoginCredentials.PHARMACIST, "Maria Lopez"), 802);
        waitFor(() -> text(order, R.id.txt_order_state).equals("Sent to Pharmacy"));
        // The scheduling action is offered only while the order is in that state; the asserts
        // check that before tapping it.
        assertTrue(shadowOf(order).getOptionsMenu().findItem(R.id.menu_order_schedule_for_delivery).isVisible());
        tapMenu(order, R.id.menu_order_schedule_for_delivery);
        return open(order, OrderScheduleForDeliveryActivity.class);
    }

    /**
     * Taps the schedule form's Confirm button, found by its text because the test does not use its
     * id.
     */
    private static void confirm(OrderScheduleForDeliveryActivity schedule) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains "Confirm", ignoring case, so the button
        // must come first among such views in traversal order.
        schedule.getWindow().getDecorView().findViewsWithText(found, "Confirm", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(tap(found.get(0)));
        // The click's follow-up work is run on the main looper before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    /** The doctor sends the order to a pharmacy: picks how it goes, then the pharmacy chooser opens. */
    private PharmacyChooseActivity pharmacies(OrderDetailActivity order, int via) {
        // Sending is offered only while the order is a draft, and the assert makes that a
        // precondition of this helper.
        assertTrue(shadowOf(order).getOptionsMenu().findItem(R.id.menu_order_send_to_pharmacy).isVisible());
        tapMenu(order, R.id.menu_order_send_to_pharmacy);
        // The preferred-via choice is a DialogFragment, and dialog idles the looper first so that
        // its commit has run.
        Dialog dialog = dialog(order, OrderPreferredViaDialogFragment.TAG);
        tap(dialog.findViewById(via));
        // Done closes the dialog, and the order screen then starts the pharmacy chooser.
        tap(dialog.findViewById(R.id.btn_order_preferred_via_done));
        return open(order, PharmacyChooseActivity.class);
    }

    /**
     * Returns the dialog of the DialogFragment with the given tag. If no fragment has that tag,
     * the lookup gives null and getDialog throws.
     */
    private static Dialog dialog(FragmentActivity activity, String tag) {
        // Fragment transactions are committed on the main looper, so the lookup fails unless the
        // looper is idled first.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Finds the list of the chooser page of the given class among the chooser's fragments, and
     * fails the test if no such page has been added.
     */
    private static ListView page(PharmacyChooseActivity choose, Class<? extends Fragment> type) {
        for (Fragment f : choose.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView().findViewById(R.id.list_pharmacies_near_to);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Opens an order from the patient's detail. */
    private OrderDetailActivity order(PatientDetailActivity patient, int id) {
        // opened returns at once, so the title is awaited to hand back an order whose data has
        // arrived.
        OrderDetailActivity order = opened(patient, id);
        waitFor(() -> text(order, R.id.txt_order_name).equals("Rx Order #" + id));
        return order;
    }

    /** Taps the order's row on the patient's detail; the order screen it opens. */
    private OrderDetailActivity opened(PatientDetailActivity patient, int id) {
        // Each preview row carries its Order in its tag. The row with the wanted id is tapped, and
        // the loop has no break.
        LinearLayout orders = patient.findViewById(R.id.ll_patient_detail_preview_orders);
        for (int i = 0; i < orders.getChildCount(); i++)
            if (((Order) orders.getChildAt(i).getTag()).getId() == id) tap(orders.getChildAt(i));
        // If no row matched, nothing was started, and open fails with "nothing started".
        return open(patient, OrderDetailActivity.class);
    }

    /**
     * Returns the preview row with the given displayed name. The assert runs first, so the
     * open-ended loop always finds the row before going past the last child.
     */
    private static View row(LinearLayout rows, String name) {
        assertTrue("no row " + name, shows(rows, name));
        for (int i = 0; ; i++)
            if (((Order.Item) rows.getChildAt(i).getTag()).getDisplayedName().equals(name)) return rows.getChildAt(i);
    }

    /**
     * Tells whether any preview row's Order.Item has this displayed name; an empty layout gives
     * false.
     */
    private static boolean shows(LinearLayout rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((Order.Item) rows.getChildAt(i).getTag()).getDisplayedName().equals(name)) return true;
        return false;
    }

    /**
     * Reads the drug_name of each item the server holds for the order. As a set it drops
     * duplicates, so its size can be less than the item count.
     */
    private static Set<String> itemNames(int order) {
        Set<String> names = new HashSet<>();
        for (JsonElement i : get("/order?id=" + order).getAsJsonObject().getAsJsonArray("items"))
            names.add(i.getAsJsonObject().get("drug_name").getAsString());
        return names;
    }

    /**
     * Answers yes to the ConfirmDialogFragment on any screen, using its right button, then runs
     * the work that follows.
     */
    private static void confirm(FragmentActivity activity) {
        assertTrue(tap(dialog(activity, ConfirmDialogFragment.TAG).findViewById(R.id.btn_confirmation_right)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The controllers of the activities the test has on screen, keyed by instance. open and show
     * add to it, back removes the child, and recreate moves an entry to the new instance.
     */
    private final Map<Activity, ActivityController<? extends Activity>> shown = new HashMap<>();
    /**
     * The request code each opened activity was started with. Activity.startActivity uses -1, so
     * back skips delivering a result for such screens.
     */
    private final Map<Activity, Integer> requests = new HashMap<>();

    /** Signs in and opens a patient's detail from the start screen's list. */
    private PatientDetailActivity patient(LoginCredentials user, String name) {
        // The patient list is the screen that signIn leaves started.
        PatientManageActivity home = open(signIn(user), PatientManageActivity.class);
        ListView list = home.findViewById(R.id.list_patients);
        waitFor(() -> rows(list).contains(name));
        tapRow(list, rows(list).indexOf(name));
        // The detail is opened only once the list has started it, since the tap's effect may come
        // later.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return open(home, PatientDetailActivity.class);
    }

    /**
     * Builds the activity from the intent and takes it through setup's lifecycle to resumed and
     * visible. It is recorded in `shown`, and posted work runs before it is returned.
     */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The activity started last from the given one, shown as the system would: the starter pauses and stops beneath it. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // Both calls take the next started entry. Comparing them checks that the latest start used
        // startActivityForResult or startActivity consistently and that the two records agree.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertTrue("nothing started", started != null && started.intent == shadowOf(from).getNextStartedActivity());
        // The started component must be the expected class, so a wrong screen fails here instead
        // of later.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Screens built outside show have no controller, so they are left as they are.
        if (shown.containsKey(from)) shown.get(from).pause().stop();
        T activity = show(type, started.intent);
        // The request code is kept so that back can tell whether the starting screen expects a
        // result.
        requests.put(activity, started.requestCode);
        return activity;
    }

    /** The screen recreated, as on a rotation. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T recreate(T activity) {
        // recreate gives a new instance, so the old key is removed and the controller and request
        // code are filed under the new one.
        ActivityController<? extends Activity> controller = shown.remove(activity).recreate();
        shown.put(controller.get(), controller);
        requests.put(controller.get(), requests.remove(activity));
        // Anything the new instance posts while being created runs before it is used.
        ShadowLooper.idleMainLooper();
        return (T) controller.get();
    }

    /** Back from a finished activity to the one beneath it, which gets the result and shows again. */
    private void back(Activity child, Activity parent) {
        // The child must already be finishing, as a real back would find it. It must also have
        // come through open or recreate, since its request code is unboxed below.
        assertTrue("still open", child.isFinishing());
        // The child goes through pause, stop and destroy before the parent comes back, as Android
        // orders it.
        shown.remove(child).pause().stop().destroy();
        shown.get(parent).restart();
        // As in Android, the result is delivered after restart and before resume. Children started
        // without a result, with code -1, are skipped.
        if (requests.get(child) >= 0)
            shadowOf(parent).callOnActivityResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shown.get(parent).resume();
        // Runs whatever the parent posted on getting the result, such as starting its next screen.
        ShadowLooper.idleMainLooper();
    }

    /** Picks a drug with one product on DrugChooseActivity. */
    private void drug(Activity from, String name) {
        // The drug chooser must be what the calling screen started last.
        DrugChooseActivity drugs = open(from, DrugChooseActivity.class);
        ListView list = drugs.findViewById(R.id.list_drugs);
        waitFor(() -> list.getCount() > 0);
        // A drug with a single product finishes the chooser directly; one with several would show
        // a product dialog instead.
        tapRow(list, rows(list).indexOf(name));
        waitFor(drugs::isFinishing);
        back(drugs, from);
    }

    /** The screen's add button, a drug with one product, and its prescription added with that quantity. */
    private void prescribe(Activity from, int add, String name, String qty) {
        // The add button starts the drug chooser, and the chosen drug's result makes the screen
        // start the prescription form.
        click(from, add);
        drug(from, name);
        PrescriptionActivity rx = open(from, PrescriptionActivity.class);
        type(rx, R.id.edit_drug_qty, qty);
        // Add finishes the form, and back delivers it to the calling screen, which stores the item
        // on the server.
        tapMenu(rx, R.id.menu_drug_add);
        waitFor(rx::isFinishing);
        back(rx, from);
    }

    /** Location permission granted, with the GPS on or not (the network provider off). */
    private static LocationManager location(boolean gps) {
        // Fine location is granted to the whole application, so permission prompts are not
        // involved here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // The network provider is always off, so GPS is the only provider that can be on.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return locations;
    }

    /** The device's position. */
    private static void fix(LocationManager locations, double lat, double lon) {
        // The position is reported as coming from GPS, the only provider location() can enable.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // A position simulated before any listener is registered reaches nobody, so the helper
        // waits for one.
        waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        shadowOf(locations).simulateLocation(here);
        // The looper is idled so the listener's handling of the position runs before the caller
        // reads the pages.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Toggles a checkbox or radio button by tapping it, then runs the work that follows.
     */
    private static void check(Activity activity, int box) {
        tap(activity.findViewById(box));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Renders the named members of a JSON object in the given order. For example, qty 60 and
     * drug_product_id 641 give "{qty=60, drug_product_id=641}", and a missing member prints as
     * null.
     */
    private static String fields(JsonObject o, String... names) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : names) m.put(n, o.has(n) ? o.get(n).getAsString() : null);
        return m.toString();
    }

    private void filter(DrugManageActivity drugs, String name) {
        // The filter screen is started from the menu, and the chosen row is applied with its done
        // action.
        tapMenu(drugs, R.id.menu_drug_filter);
        DrugFiltersActivity filters = open(drugs, DrugFiltersActivity.class);
        ListView list = filters.findViewById(R.id.list_drug_filters);
        tapRow(list, rows(list).indexOf(name));
        tapMenu(filters, R.id.menu_drug_filter_done);
        // Returning through back hands the choice to the drugs list, which then loads again under
        // that filter.
        back(filters, drugs);
    }

    /**
     * Opens the side menu and taps each entry whose title resource matches, then returns the
     * screen that tap started.
     */
    private <T extends Activity> T sideMenu(Activity from, int title, Class<T> type) {
        openSideMenu(from);
        // Entries are matched by the title resource id in each SideMenuAdapter.Item, not by the
        // text shown.
        ListView menu = from.findViewById(R.id.list_base_main_side_menu);
        for (int i = 0; i < menu.getCount(); i++)
            if (((SideMenuAdapter.Item) menu.getItemAtPosition(i)).title == title)
                tapRow(menu, i);
        // If no entry matched, nothing was started, and open fails.
        return open(from, type);
    }

    /**
     * Reads each row's android.R.id.text1, the text view of the platform's simple list rows.
     */
    private static List<String> rows(ListView list) {
        return rows(list, android.R.id.text1);
    }

    /**
     * Reads the given text view of every row. getView is called with no view to reuse, so rows off
     * screen are built and read too, not only the visible ones.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return texts;
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView, or the cast fails the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the server answers the signed-in user for a GET. */
    private static JsonElement get(String path) {
        try {
            // The request is sent to the test server's endpoint, so the answer is whatever the app
            // itself would receive.
            HttpURLConnection c = (HttpURLConnection) new URL(server().endpoint() + path).openConnection();
            // The current session's token is sent as the Authorization header, so the answer is
            // the one the signed-in user would get.
            c.setRequestProperty("Authorization", App.content.getSession().token);
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                // The payload sits under "result" in the response object, and only that member is
                // returned.
                return JsonParser.parseReader(in).getAsJsonObject().get("result");
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked so that get can be called inside waitFor's
            // lambdas, which cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
