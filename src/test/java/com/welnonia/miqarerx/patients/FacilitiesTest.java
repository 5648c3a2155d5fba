/*
 * Drives the facility screens against the test server: signs in, opens the facility list from the
 * side menu, searches it, adds facilities and edits an existing one, then checks both the list and
 * the records kept in server().db. facilities() and add() are the shared steps of both tests. Each
 * new screen is taken with open() after the tap that starts it and closed with back() after
 * saving, so the list screen below is stopped meanwhile and restarted with the result. One step
 * also checks that a search answered late does not replace the list once the search box has been
 * cleared.
 */
package com.welnonia.miqarerx.patients;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.FacilityCreateOrEditActivity;
import com.welnonia.miqarerx.activities.FacilityManageActivity;
import com.welnonia.miqarerx.adapters.SideMenuAdapter;
import com.welnonia.miqarerx.events.FacilitiesSearchCompleteEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Facilities from the side menu: Sunrise Care Home (with a primary contact) and Lakeview Clinic. */
public class FacilitiesTest extends ClinicalTest {

    /**
     * Signs in, then taps the side-menu row whose title is the facilities string; the loop checks
     * every row and taps each match, so if no row matches nothing starts and open() fails with
     * "nothing started".
     */
    FacilityManageActivity facilities(LoginCredentials user) {
        Activity patients = (Activity) patients(user).getContext();
        openSideMenu(patients);
        ListView menu = (ListView) patients.findViewById(R.id.list_base_main_side_menu);
        for (int i = 0; i < menu.getCount(); i++)
            if (((SideMenuAdapter.Item) menu.getAdapter().getItem(i)).title == R.string.side_menu_facilities)
                tapRow(menu, i);
        return open(patients, FacilityManageActivity.class);
    }

    /** Add: the new facility's screen, filled in up to its primary contact. */
    FacilityCreateOrEditActivity add(FacilityManageActivity manage) {
        tapMenu(manage, R.id.menu_add);
        FacilityCreateOrEditActivity create = open(manage, FacilityCreateOrEditActivity.class);
        type(create, R.id.edit_facility_name, "Spruce Court Residence");
        // The first suggestion for "Spruce" sets the new facility's address, whose latitude is
        // later checked as exactly 49.1666.
        address(create, R.id.address_facility, "Spruce");
        type(create, R.id.edit_facility_main_phone, "+16045550401");
        type(create, R.id.edit_facility_main_fax, "+16045550402");
        return create;
    }

    @Test
    public void listSearchCreateAndEdit() {
        FacilityManageActivity manage = facilities(LoginCredentials.DOCTOR);
        ListView list = (ListView) manage.findViewById(R.id.list_content);
        waitFor(() -> list.getCount() == 2);
        search(manage, R.id.menu_search, "sunrise");
        waitFor(() -> list.getCount() == 1);
        assertEquals("Sunrise Care Home", row(list, 0));
        search(manage, R.id.menu_search, "nowhere");
        waitFor(() -> list.getCount() == 0);
        assertEquals("You have no facilities", text(manage, R.id.text_content_no_items));
        search(manage, R.id.menu_search, "");
        waitFor(() -> list.getCount() == 2);
        // A search answered after the box was cleared leaves the list as it is.
        Searched searched = new Searched();
        App.event.register(searched);
        // Both searches are typed while this thread holds the monitor of server().db, so server
        // code that locks the same object can answer neither search until the second, empty one
        // has been sent.
        synchronized (server().db) {
            search(manage, R.id.menu_search, "sunrise");
            search(manage, R.id.menu_search, "");
        }
        // The event only marks that a search answer arrived; the list must still hold the two rows
        // of the empty search, not the one row of "sunrise".
        waitFor(() -> searched.done);
        assertEquals(2, list.getCount());

        FacilityCreateOrEditActivity create = add(manage);
        click(create, R.id.checkbox_facility_primary_contact);
        type(create, R.id.edit_profile_first_name, "Mia");
        type(create, R.id.edit_profile_last_name, "Wong");
        type(create, R.id.edit_profile_email, "mia.wong@mail.example");
        type(create, R.id.edit_profile_phone, "+16045550403");
        click(create, R.id.btn_facility_save);
        // back() waits for the save to finish the screen, then restarts the list, which must reach
        // three rows with the new facility first.
        back(create);
        waitFor(() -> list.getCount() == 3);
        assertEquals("Spruce Court Residence", row(list, 0));
        // Index 2 is the third stored facility, the one just added after the two seeded ones.
        JsonObject created = server().db.facilities.get(2);
        assertEquals(49.1666, created.getAsJsonObject("address").get("lat").getAsDouble(), 0);
        assertEquals("mia.wong@mail.example", created.getAsJsonObject("primary_contact").get("email").getAsString());

        // With the new facility at row 0, Sunrise Care Home has moved to row 2.
        tapRow(list, 2);
        FacilityCreateOrEditActivity edit = open(manage, FacilityCreateOrEditActivity.class);
        assertEquals("Sunrise Care Home", text(edit, R.id.edit_facility_name));
        // Sunrise already has a primary contact, so its contact fields show without ticking the
        // checkbox.
        assertTrue(edit.findViewById(R.id.edit_profile_phone).isShown());
        type(edit, R.id.edit_profile_phone, "+16045550309");
        type(edit, R.id.edit_facility_main_fax, "+16045550308");
        click(edit, R.id.btn_facility_save);
        back(edit);
        // Record 301 is Sunrise Care Home: the fax and contact phone must both be saved, and the
        // address, left alone on the screen, must keep its description.
        JsonObject sunrise = server().db.facility(301);
        assertEquals("+16045550308", sunrise.get("main_fax").getAsString());
        assertEquals("+16045550309", sunrise.getAsJsonObject("primary_contact").get("phone_number").getAsString());
        assertEquals("600 Pine Street, Vancouver, BC", sunrise.getAsJsonObject("address").get("description").getAsString());
    }

    /**
     * Receives FacilitiesSearchCompleteEvent once registered with App.event; done only goes from
     * false to true and is never reset, so one instance serves one wait.
     */
    public static class Searched {
        boolean done;

        public void onEvent(FacilitiesSearchCompleteEvent event) {
            done = true;
        }
    }

    /** The pharmacist adds and edits facilities, as the app offers. */
    @Test
    public void pharmacistAddsAndEditsAFacility() {
        FacilityManageActivity manage = facilities(LoginCredentials.PHARMACIST);
        ListView list = (ListView) manage.findViewById(R.id.list_content);
        waitFor(() -> list.getCount() == 2);
        // The same add path, saved without ticking the primary contact checkbox.
        FacilityCreateOrEditActivity create = add(manage);
        click(create, R.id.btn_facility_save);
        back(create);
        waitFor(() -> list.getCount() == 3);
        assertEquals("Spruce Court Residence", server().db.facilities.get(2).get("name").getAsString());

        tapRow(list, 2);
        FacilityCreateOrEditActivity edit = open(manage, FacilityCreateOrEditActivity.class);
        type(edit, R.id.edit_facility_main_fax, "+16045550308");
        click(edit, R.id.btn_facility_save);
        back(edit);
        assertEquals("+16045550308", server().db.facility(301).get("main_fax").getAsString());
    }
}
