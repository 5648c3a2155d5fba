/*
 * Robolectric tests of the delivery user's screens, run against the stub server. They cover the
 * order list, its pull-to-refresh and push reloads, and on an order's detail screen the accept,
 * note, barcode, signature, done and map actions. Most tests start with list(), which signs in as
 * DELIVERY and builds the list from the intent sign-in started, then use detail() or open() to tap
 * a row and follow it to DeliveryOrderDetailActivity. Results are checked both on screen and on
 * the server, through api(), which creates a new session for a user in the stub db and calls the
 * endpoint over HTTP. The scanner and signature-capture screens, which the app starts for a
 * result, are driven by hand, and their results are fed back to the detail screen with
 * receiveResult.
 */
package com.welnonia.miqarerx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.activities.DeliveryOrderDetailActivity;
import com.welnonia.miqarerx.activities.DeliveryOrderManageActivity;
import com.welnonia.miqarerx.activities.SignViewActivity;
import com.welnonia.miqarerx.activities.SignatureActivity;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.managers.Gcm;
import com.welnonia.miqarerx.models.DeliveryOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import stubs.server.Db;
import stubs.server.Png;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The delivery user's delivery orders: the list, an order's detail and its work. */
public class DeliveryOrdersTest extends AppTest {

    @Test
    public void listAfterSignIn() {
        Activity list = list().get();
        // Each expected row joins the window that window() formats, the recipient and the state.
        // The timestamps must equal those of the stub server's orders 851 to 853.
        assertEquals(window(1797674400000L, 1797681600000L) + "|Patient - David Chen|Open", row(list, 851));
        assertEquals(window(1796547600000L, 1796554800000L) + "|Facility - Sunrise Care Home|Accepted", row(list, 852));
        assertEquals(window(1795359600000L, 1795366800000L) + "|Patient - John Smith|Completed", row(list, 853));
    }

    @Test
    public void pullToRefresh() throws Exception {
        Activity list = list().get();
        // The new order is created on the server after the list loaded, so it must be missing
        // until a refresh.
        int id = scheduleDelivery();
        assertNull(row(list, id));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container_content);
        // The listener that SwipeRefreshLayout keeps in its private mListener field is fetched by
        // reflection and called directly, as a swipe would trigger it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The wait also requires the spinner to stop, so the refresh is seen to complete, not just
        // the row to appear.
        waitFor(() -> row(list, id) != null && !swipe.isRefreshing());
        assertTrue(row(list, id).endsWith("|Patient - Maria Lopez|Open"));
    }

    @Test
    public void reloadOnDeliveryOrderPush() throws Exception {
        Activity list = list().get();
        int id = scheduleDelivery();
        // The first recorded push must be addressed to the delivery user; scheduleDelivery caused
        // it.
        StubServer.Push push = server().pushes().get(0);
        assertEquals(LoginCredentials.DELIVERY.login, push.login);
        // Only the content extra is given to the listener service.
        Robolectric.buildService(Gcm.GcmListenerService.class, new Intent().putExtra("content", push.content))
                .create().startCommand(0, 1);
        waitFor(() -> row(list, id) != null);
        assertTrue(row(list, id).endsWith("|Patient - Maria Lopez|Open"));
    }

    @Test
    public void acceptAndSaveNote() throws Exception {
        DeliveryOrderDetailActivity detail = detail(list(), 851);
        EditText note = (EditText) detail.findViewById(R.id.edit_delivery_order_notes);
        // Before accepting, tapping the note only shows a toast. The reset clears that toast, so
        // the later null check sees only new toasts.
        tap(note);
        assertEquals("You must accept the job before adding a note.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        menu(detail, R.id.menu_accept);
        // Accepting is complete once Done shows; the server must then hold the status in_delivery.
        waitFor(() -> visible(detail, R.id.menu_done));
        assertEquals("in_delivery", order(851).get("status").getAsString());
        tap(note);
        assertNull(ShadowToast.getTextOfLatestToast());
        // After accepting, the field can be edited and takes focus.
        assertTrue(note.isFocusableInTouchMode() && note.requestFocus());

        note.setText("Left with the neighbour");
        // Typing a note hides Done and shows Save; saving brings Done back and stores the note on
        // the server.
        waitFor(() -> visible(detail, R.id.menu_save) && !visible(detail, R.id.menu_done));
        menu(detail, R.id.menu_save);
        waitFor(() -> visible(detail, R.id.menu_done));
        assertEquals("Left with the neighbour", order(851).get("notes").getAsString());
    }

    @Test
    public void scanTwoBarcodesAndDeleteOne() throws Exception {
        DeliveryOrderDetailActivity detail = detail(list(), 852);
        // Registers a resolver for the scanner's SCAN intent with the shadow package manager, so
        // the app finds an app to start.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        LinearLayout barcodes = (LinearLayout) detail.findViewById(R.id.ll_barcodes);

        scan(detail, "0623400099991");
        // The layout has one child before the first scan, and each scan adds one: 1, then 2, then
        // 3.
        waitFor(() -> barcodes.getChildCount() == 2);
        scan(detail, "0623400099992");
        waitFor(() -> barcodes.getChildCount() == 3);
        // Deleting child 1, the first scanned code, leaves child 1 showing the second scan. The
        // server keeps the code it already had plus that second scan.
        assertTrue(tap(barcodes.getChildAt(1).findViewById(R.id.btn_delivery_barcode_delete)));
        waitFor(() -> barcodes.getChildCount() == 2);

        assertEquals("0623400099992", ((TextView) barcodes.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        ArrayList<String> stored = new ArrayList<>();
        for (JsonElement barcode : order(852).getAsJsonArray("barcodes"))
            stored.add(barcode.getAsJsonObject().get("content").getAsString());
        assertEquals("[0623400061003, 0623400099992]", stored.toString());
    }

    @Test
    public void signaturesTakenViewedAndAskedForByDone() throws Exception {
        DeliveryOrderDetailActivity detail = detail(list(), 852);
        TextView deliverySign = (TextView) detail.findViewById(R.id.btn_delivery_sign);
        TextView recipientSign = (TextView) detail.findViewById(R.id.btn_recipient_sign);

        tap(deliverySign);
        sign(detail, "Your signature");
        // The button text turns to Signed once the signature is taken, and tapping it again opens
        // the viewer instead of the pad.
        waitFor(() -> "Signed".contentEquals(deliverySign.getText()));
        tap(deliverySign);
        view(detail, "delivery");

        // Done with only the delivery signature asks for the customer's signature first.
        // Confirming opens the pad under the Customer signature title.
        menu(detail, R.id.menu_done);
        TextView message = (TextView) detail.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG)
                .getView().findViewById(android.R.id.text1);
        assertTrue(message.getText().toString().startsWith("You are required to collect the customer"));
        click(message.getRootView(), R.id.btn_confirmation_right);
        sign(detail, "Customer signature");
        waitFor(() -> "Signed".contentEquals(recipientSign.getText()));
        tap(recipientSign);
        view(detail, "recipient");
        // The server must record both signatures.
        assertTrue(order(852).get("has_recipient_sign").getAsBoolean() && order(852).get("has_delivery_sign").getAsBoolean());
    }

    /** A note typed and not yet saved stays while a signature is taken, and is saved after. */
    @Test
    public void typedNoteStaysWhileSigning() throws Exception {
        DeliveryOrderDetailActivity detail = detail(list(), 852);
        EditText note = (EditText) detail.findViewById(R.id.edit_delivery_order_notes);
        TextView deliverySign = (TextView) detail.findViewById(R.id.btn_delivery_sign);
        note.setText("Left with the nurse");
        tap(deliverySign);
        sign(detail, "Your signature");
        waitFor(() -> "Signed".contentEquals(deliverySign.getText()));
        // Starting the capture screen and getting its result back must leave the unsaved text in
        // place.
        assertEquals("Left with the nurse", note.getText().toString());
        menu(detail, R.id.menu_save);
        waitFor(() -> visible(detail, R.id.menu_done));
        assertEquals("Left with the nurse", order(852).get("notes").getAsString());
    }

    /** A sign button tapped before the order has come does nothing; once it is in, it opens the signature. */
    @Test
    public void signTappedBeforeTheOrderComes() {
        ActivityController<DeliveryOrderManageActivity> list = list();
        DeliveryOrderDetailActivity detail;
        synchronized (server().db) { // the server holds its answer meanwhile
            // The detail opens while the server is held, so its order request cannot be answered
            // yet.
            detail = open(list, 852);
            tap(detail.findViewById(R.id.btn_delivery_sign));
            // Nothing is started: the tap is ignored while no order has arrived.
            assertNull(shadowOf(detail).getNextStartedActivity());
        }
        // Once the lock is released, the recipient name filling in shows the order has arrived.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txt_recipient_name)).length() > 0);
        tap(detail.findViewById(R.id.btn_delivery_sign));
        next(detail, SignatureActivity.class);
    }

    @Test
    public void doneDeliversAndTheListShowsIt() throws Exception {
        // Both signatures were taken before the list was last loaded (on another visit).
        byte[] png = Png.solid(48, 0x2E7D32).bytes;
        // Both signatures are uploaded straight to the server before the list loads, so the detail
        // shows Done without signing on this device.
        api(LoginCredentials.DELIVERY, "PATCH", "/delivery/order/sign?id=852&type=delivery", png);
        api(LoginCredentials.DELIVERY, "PATCH", "/delivery/order/sign?id=852&type=recipient", png);
        ActivityController<DeliveryOrderManageActivity> list = list();
        DeliveryOrderDetailActivity detail = detail(list, 852);
        waitFor(() -> visible(detail, R.id.menu_done));
        menu(detail, R.id.menu_done);
        // The detail finishes once Done has gone through, and the server then holds delivered.
        waitFor(detail::isFinishing);
        assertEquals("delivered", order(852).get("status").getAsString());

        // Restarting and resuming the list must reload it, so the row's state ends up Completed.
        list.restart().resume();
        waitFor(() -> row(list.get(), 852).endsWith("|Completed"));
    }

    @Test
    public void addressOpensMap() {
        DeliveryOrderDetailActivity detail = detail(list(), 851);
        click(detail, R.id.txt_recipient_address);
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Patient 102 must be order 851's recipient. The lat,lon in the geo URI must match that
        // patient's stored address within 1e-6.
        JsonObject address = server().db.patient(102).getAsJsonObject("profile").getAsJsonObject("address");
        String[] at = map.getData().getSchemeSpecificPart().split(",");
        assertEquals("geo", map.getData().getScheme());
        assertEquals(address.get("lat").getAsDouble(), Double.parseDouble(at[0]), 1e-6);
        assertEquals(address.get("lon").getAsDouble(), Double.parseDouble(at[1]), 1e-6);
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in as the delivery user; the list the app opens, shown and loaded. */
    private static ActivityController<DeliveryOrderManageActivity> list() {
        // The intent sign-in started must be for the delivery list, and the list is built from
        // that same intent.
        Intent intent = shadowOf(signIn(LoginCredentials.DELIVERY)).getNextStartedActivity();
        assertEquals(DeliveryOrderManageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DeliveryOrderManageActivity> list = Robolectric.buildActivity(DeliveryOrderManageActivity.class, intent).setup();
        // The list counts as loaded once order 851's row shows.
        waitFor(() -> row(list.get(), 851) != null);
        return list;
    }

    /** "window|recipient|status" of the list's row of the order, or null. */
    private static String row(Activity list, int id) {
        // Rows are matched by their name text, "ID #" followed by the id.
        ListView rows = (ListView) list.findViewById(R.id.list_content);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Building each row with no view to reuse lets rows off screen be read.
            View row = rows.getAdapter().getView(i, null, rows);
            if (("ID #" + id).equals(text(row, R.id.txt_delivery_order_name)))
                return text(row, R.id.txt_delivery_order_date) + "|" + text(row, R.id.txt_delivery_order_recipient)
                        + "|" + text(row, R.id.txt_delivery_order_state);
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String window(long from, long to) {
        // The start reads as month abbreviation, day, three spaces and 24-hour time; only the end
        // time follows "to". Both use the default locale and time zone, the same as the rows being
        // compared.
        return new SimpleDateFormat("MMM d   HH:mm").format(new Date(from)) + " to " + new SimpleDateFormat("HH:mm").format(new Date(to));
    }

    /** Taps the order's row; the detail screen it opens (the list goes to the background), loaded. */
    private static DeliveryOrderDetailActivity detail(ActivityController<DeliveryOrderManageActivity> list, int id) {
        DeliveryOrderDetailActivity detail = open(list, id);
        waitFor(() -> ((TextView) detail.findViewById(R.id.txt_recipient_name)).length() > 0);
        return detail;
    }

    /** Taps the order's row; the detail screen it opens, the list in the background. */
    private static DeliveryOrderDetailActivity open(ActivityController<DeliveryOrderManageActivity> list, int id) {
        // Rows are matched by the adapter item's DeliveryOrder id, not by text. The loop goes on
        // after a match, so a repeated id would be tapped twice.
        ListView rows = (ListView) list.get().findViewById(R.id.list_content);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((DeliveryOrder) rows.getAdapter().getItem(i)).getId() == id)
                tapRow(rows, i);
        // The list is paused and stopped, as the system does when the detail covers it.
        list.pause().stop();
        return next(list.get(), DeliveryOrderDetailActivity.class);
    }

    private static void click(View root, int id) {
        // The tap must report that the view handled it.
        assertTrue(tap(root.findViewById(id)));
    }

    private static boolean visible(Activity activity, int item) {
        // Visibility is read from the options menu the shadow activity holds.
        return shadowOf(activity).getOptionsMenu().findItem(item).isVisible();
    }

    /** Taps a menu item the screen shows. */
    private static void menu(Activity activity, int item) {
        assertTrue(visible(activity, item));
        assertTrue(tapMenu(activity, item));
        waitFor(() -> true);
    }

    /** Taps "Scan barcode"; the scanner app reads the code and returns it to the screen. */
    private static void scan(DeliveryOrderDetailActivity detail, String code) {
        ArrayList<View> buttons = new ArrayList<>();
        // The scan button is found by its text among the window's views, and the first match is
        // tapped.
        detail.getWindow().getDecorView().findViewsWithText(buttons, "Scan barcode", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(tap(buttons.get(0)));
        // The app must start the scanner for a result with the SCAN action; the reply carries the
        // code and the EAN_13 format.
        Intent scan = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }

    /** The capture screen the detail opened: a stroke on the pad, then Done; its result back to the detail. */
    private static void sign(DeliveryOrderDetailActivity detail, String title) {
        // The intent the detail started for a result is used to start SignatureActivity by hand.
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        SignatureActivity capture = start(SignatureActivity.class, started);
        // The title tells which signature the pad is for.
        assertEquals(title, capture.getTitle().toString());
        View pad = capture.findViewById(R.id.sign_view);
        stroke(pad);
        assertTrue(tapMenu(capture, R.id.menu_sign_done));
        assertTrue(capture.isFinishing());
        // The capture screen's own result code and intent are passed back to the detail for the
        // request it made.
        shadowOf(detail).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** The signature screen the detail opened shows the stored image. */
    private static void view(DeliveryOrderDetailActivity detail, String type) {
        SignViewActivity view = next(detail, SignViewActivity.class);
        // String.valueOf lets the extra compare with delivery or recipient whatever type it is
        // stored as.
        assertEquals(type, String.valueOf(view.getIntent().getSerializableExtra("signature.type")));
        // The viewer loads the image asynchronously, so the test waits for a drawable.
        waitFor(() -> ((ImageView) view.findViewById(R.id.image_sign_view)).getDrawable() != null);
    }

    /** The pharmacist schedules the sent order 802 for delivery tomorrow; the new delivery order's id. */
    private static int scheduleDelivery() throws Exception {
        // The window starts one day (86400000 ms) from now and lasts two hours (7200000 ms).
        long from = System.currentTimeMillis() + 86400000L;
        api(LoginCredentials.PHARMACIST, "PATCH", "/order/done_by_pharmacy?id=802&status=waiting_for_delivery&time_from="
                + from + "&time_to=" + (from + 7200000L), new byte[0]);
        // The new delivery order is taken to be the one with the largest id in the pharmacist's
        // list. Starting from 0, an empty list gives 0.
        JsonObject context = JsonParser.parseString(api(LoginCredentials.PHARMACIST, "GET", "/delivery/order", null))
                .getAsJsonObject().getAsJsonObject("result");
        int id = 0;
        for (JsonElement o : context.getAsJsonArray("orders"))
            id = Math.max(id, o.getAsJsonObject().get("id").getAsInt());
        return id;
    }

    /** The delivery order as the server holds it (DeliveryOrder.Detailed). */
    private static JsonObject order(int id) throws Exception {
        // The answer's result object holds the order's fields.
        return JsonParser.parseString(api(LoginCredentials.DELIVERY, "GET", "/delivery/order?id=" + id, null))
                .getAsJsonObject().getAsJsonObject("result");
    }

    /** A call to the server as another device of the user would make it; the body of its 200 answer. */
    private static String api(LoginCredentials user, String method, String path, byte[] body) throws Exception {
        Db db = server().db;
        // The endpoint comes from the miqarerx.endpoint system property, and each call creates a
        // new session for the user in the db.
        HttpRequest rq = HttpRequest.newBuilder(URI.create(System.getProperty("miqarerx.endpoint") + path))
                .header("Authorization", db.newSession(db.userByLogin(user.login)).token)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        HttpResponse<String> rs = HttpClient.newHttpClient().send(rq, HttpResponse.BodyHandlers.ofString());
        // The body serves as the failure message when the status is not 200.
        assertEquals(rs.body(), 200, rs.statusCode());
        return rs.body();
    }
}
