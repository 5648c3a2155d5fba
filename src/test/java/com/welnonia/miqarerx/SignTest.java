/*
 * Drives the app's sign-in, sign-up and password-reset screens under Robolectric against a stub
 * server. The tests check which screen opens next, which field errors and toasts appear, and what
 * the server's database holds afterwards. Tests start activities themselves and move the main
 * looper's clock by hand, so delayed work such as the splash timer, polls and debounced checks
 * runs only when a test idles the clock. The sign-up tests chain private helpers: callOffered runs
 * stage 1 and follows the mailed link, phoneConfirmed completes the phone call, and finishSignUp
 * submits stage 2. Links that resume sign-up or reset a password are read from the last mail the
 * stub server recorded for that address.
 */
package com.welnonia.miqarerx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.activities.DeliveryOrderManageActivity;
import com.welnonia.miqarerx.activities.PatientManageActivity;
import com.welnonia.miqarerx.activities.ResetPasswordFinishActivity;
import com.welnonia.miqarerx.activities.ResetPasswordStartActivity;
import com.welnonia.miqarerx.activities.SignInActivity;
import com.welnonia.miqarerx.activities.SignUpActivity;
import com.welnonia.miqarerx.activities.SignUpPharmacyEditActivity;
import com.welnonia.miqarerx.activities.SignUpPharmacySelectActivity;
import com.welnonia.miqarerx.activities.SplashActivity;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.modules.patient.activity.MainPatientActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.Db;
import stubs.server.StubServer;

import static com.welnonia.debugcredentials.LoginCredentials.DOCTOR;
import static com.welnonia.debugcredentials.RegisterCredentials.NEW_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in for each role, sign-up (e-mail link, call, stage 2, approval) and password reset. */
public class SignTest extends AppTest {

    // ------------------------------------------------------------ sign-in

    /** The splash turned within its second still opens sign-in, and turned again, once or twice, does not open it twice. */
    @Test
    public void splashRecreatedWithinItsSecondOpensSignInOnce() {
        // The launcher intent starts the splash as it would start from the home screen, the same
        // way callOffered starts it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Half a second in, the splash is recreated before its one second has passed. The
        // following one-second idle lets the new instance's delayed work come due.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        splash.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Exactly one start of the sign-in screen is expected after the first recreation.
        next(splash.get(), SignInActivity.class);
        for (int turn = 0; turn < 2; turn++) { // each later turn keeps knowing sign-in was opened
            splash.recreate();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // getNextStartedActivity removes what it returns, so null means no activity was
            // started by this recreation.
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        }
    }

    @Test
    public void doctorLandsOnPatients() {
        // isFinishing being false means the landing screen was opened and did not close itself.
        assertFalse(next(signIn(DOCTOR), PatientManageActivity.class).isFinishing());
    }

    @Test
    public void deliveryLandsOnDeliveryOrders() {
        assertFalse(next(signIn(LoginCredentials.DELIVERY), DeliveryOrderManageActivity.class).isFinishing());
    }

    @Test
    public void patientLandsOnOwnScreen() {
        assertFalse(next(signIn(LoginCredentials.PATIENT_1), MainPatientActivity.class).isFinishing());
    }

    @Test
    public void pharmacyAdminGetsWebDialog() {
        // This login is not among the debug credentials, and it uses the doctor's password. The
        // server's answer for this account is a dialog rather than a next screen.
        SignInActivity signIn = signIn("pharmacyadmin@mail.example", DOCTOR.password);
        // The dialog fragment is added only after the server replies, so the test waits for its
        // tag before reading its view.
        waitFor(() -> signIn.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG) != null);
        View dialog = ((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG)).getView();
        assertEquals("Please log in medportal.example", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        // The left button must start an intent whose data URI is the web login page checked next.
        tap(dialog.findViewById(R.id.btn_confirmation_left));
        assertEquals("https://app.medportal.example/#/login", shadowOf(signIn).getNextStartedActivity().getDataString());
    }

    @Test
    public void wrongInputShowsErrors() {
        SignInActivity signIn = start(SignInActivity.class, new Intent());
        // With both fields empty, validation reports its error on the e-mail field.
        click(signIn, R.id.btn_login);
        assertEquals(signIn.getString(R.string.err_valid_input_email), error(signIn, R.id.edit_login).toString());
        // A malformed e-mail with a valid password gives a different error on the same field.
        type(signIn, R.id.edit_login, "doctor@mail");
        type(signIn, R.id.edit_password, DOCTOR.password);
        click(signIn, R.id.btn_login);
        assertEquals(signIn.getString(R.string.err_valid_invalid_login), error(signIn, R.id.edit_login).toString());
        // No dialog at all shows that both attempts were rejected locally, without a busy dialog
        // or a request.
        assertNull("nothing sent, no busy dialog", ShadowDialog.getLatestDialog());

        // The three-argument signIn clears the earlier errors first, so the password error read
        // next comes from the server's reply.
        signIn(DOCTOR.login, "wrong-password", signIn);
        assertEquals("Invalid login or password", error(signIn, R.id.edit_password).toString());
        // The refused attempt leaves no session.
        assertFalse(App.content.isSignedIn());
    }

    @Test
    public void storedSessionSkipsForm() {
        signIn(DOCTOR);
        // the app's process ends and starts again: the managers load what was stored
        App.Manager[] managers = {App.api, App.storage, App.content, App.media, App.push};
        // All shutdowns run before any startup, like a process that ends fully before it starts
        // again.
        for (App.Manager manager : managers)
            manager.onShutdown(RuntimeEnvironment.getApplication());
        for (App.Manager manager : managers)
            manager.onStartup(RuntimeEnvironment.getApplication());
        // The sign-in screen must forward straight to the doctor's landing screen, with no form
        // filled.
        next(start(SignInActivity.class, new Intent()), PatientManageActivity.class);
    }

    @Test
    public void logoFillsNextDebugLogin() {
        SignInActivity signIn = start(SignInActivity.class, new Intent());
        // Two logo taps are expected to fill both fields with the pharmacist's debug login and
        // password.
        click(signIn, R.id.image_logo);
        click(signIn, R.id.image_logo);
        assertEquals(LoginCredentials.PHARMACIST.login, text(signIn, R.id.edit_login));
        assertEquals(LoginCredentials.PHARMACIST.password, text(signIn, R.id.edit_password));
    }

    // ------------------------------------------------------------ sign-up

    @Test
    public void signUpAsDoctor() {
        // Spinner position 1 is the doctor role here. Stage 1 used the debug new user, whose NPI
        // the form must now show.
        SignUpActivity signUp = phoneConfirmed(1);
        assertEquals(NEW_USER.npi, text(signUp, R.id.edit_sign_up_npi));
        finishSignUp(signUp);
        // A new doctor account needs approval, which a toast reports once the screen has closed.
        assertEquals(signUp.getString(R.string.successful_register_approve_needed), ShadowToast.getTextOfLatestToast());

        SignInActivity signIn = signIn(NEW_USER.login, NEW_USER.password);
        // Before approval, the server refuses sign-in with an error on the login field.
        assertEquals("Account wasn't approved", error(signIn, R.id.edit_login).toString());
        // The stub server must report success in approving the new account.
        assertTrue(server().approve(NEW_USER.login));
        // The same screen is reused. signIn clears the earlier error, so the wait reacts only to
        // the new reply.
        signIn(NEW_USER.login, NEW_USER.password, signIn);
        // peekNextStartedActivity reads the started intent without removing it, and only its
        // target class is compared.
        assertEquals(PatientManageActivity.class.getName(), shadowOf(signIn).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpAsStaffPicksPharmacy() {
        // Position 2 is a role that needs a pharmacy picked from a separate screen.
        SignUpActivity signUp = phoneConfirmed(2);
        click(signUp, R.id.edit_sign_up_pharmacy);
        // The selection screen is started for a result. The test starts it itself from the
        // captured intent and later hands its result back.
        ShadowActivity.IntentForResult select = shadowOf(signUp).getNextStartedActivityForResult();
        SignUpPharmacySelectActivity pick = start(SignUpPharmacySelectActivity.class, select.intent);
        search(pick, R.id.menu_search_pharmacy, "cedar");
        ListView list = pick.findViewById(R.id.list_pharmacies);
        // tick moves the clock so the search's delayed work runs, until the list narrows to one
        // row.
        tick(() -> list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        // Results are not routed between activities the test started on its own. So the picker's
        // result code and intent are delivered to sign-up by hand, paired with the original
        // request intent.
        shadowOf(signUp).receiveResult(select.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("Cedar Health Pharmacy", text(signUp, R.id.edit_sign_up_pharmacy));
        finishSignUp(signUp);
        // The new user's stored pharmacyId must be the id the stub data holds for the picked
        // pharmacy.
        assertEquals(702, server().db.userByLogin(NEW_USER.login).pharmacyId);
    }

    @Test
    public void signUpAsPharmacyAdminCreatesPharmacy() {
        // Position 3 is the role that creates a pharmacy instead of picking one.
        SignUpActivity signUp = phoneConfirmed(3);
        click(signUp, R.id.ll_sign_up_pharmacy);
        ShadowActivity.IntentForResult create = shadowOf(signUp).getNextStartedActivityForResult();
        SignUpPharmacyEditActivity edit = start(SignUpPharmacyEditActivity.class, create.intent);
        type(edit, R.id.edit_pharmacy_name, "Lakeview Pharmacy");
        // The address helper waits for the server's suggestions before the form is saved.
        address(edit, "1500 Lakeview Drive, Vancouver, BC");
        type(edit, R.id.edit_pharmacy_main_phone, "+16045550999");
        tapMenu(edit, R.id.menu_save);
        // As with the picker, the edit screen's result is handed back to sign-up by hand.
        shadowOf(signUp).receiveResult(create.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        finishSignUp(signUp);
        Db.User admin = server().db.userByLogin(NEW_USER.login);
        // Name and main phone are read back from the pharmacy that the new admin's record points
        // to. This shows the edit screen's data reached the server with the sign-up.
        assertEquals("Lakeview Pharmacy", Db.str(server().db.pharmacy(admin.pharmacyId), "name"));
        assertEquals("+16045550999", Db.str(server().db.pharmacy(admin.pharmacyId), "main_phone"));
    }

    @Test
    public void signUpRefusesUsedEmailAndMissingNpi() {
        SignInActivity signIn = start(SignInActivity.class, new Intent());
        click(signIn, R.id.txt_register);
        SignUpActivity signUp = next(signIn, SignUpActivity.class);
        // Position 1 is the doctor role, which requires an NPI.
        select(signUp, R.id.spinner_sign_up_role, 1);
        type(signUp, R.id.edit_profile_first_name, "Ann");
        type(signUp, R.id.edit_profile_last_name, "Moss");
        type(signUp, R.id.edit_profile_phone, "+16045550777");
        // The doctor's login is the e-mail of an account that already exists.
        type(signUp, R.id.edit_profile_email, DOCTOR.login);
        // The in-use check comes back later than the typing, so tick moves the clock until the
        // error appears.
        tick(() -> error(signUp, R.id.edit_profile_email) != null);
        assertEquals("This email address already in use", error(signUp, R.id.edit_profile_email).toString());
        // Register is pressed with the NPI left empty, and its field must then report the missing
        // value.
        click(signUp, R.id.btn_register);
        assertEquals(signUp.getString(R.string.err_valid_input_physician_id), error(signUp, R.id.edit_sign_up_npi).toString());
    }

    @Test
    public void unfinishedSignUpResumesByMailedLink() {
        // The person leaves with role 0 after the e-mail is confirmed but before the phone is, so
        // the account exists but its sign-up is not complete.
        callOffered(0).pause().stop().destroy(); // the person leaves once the call is offered
        // The mail count is taken before signing in, so the sign-in attempt must add exactly one
        // mail.
        int mails = server().mails().size();
        SignInActivity signIn = signIn(NEW_USER.login, NEW_USER.password);
        // The server refuses sign-in for the unfinished account. The next assertion shows it also
        // mails a new link.
        assertTrue(error(signIn, R.id.edit_login).toString().startsWith("SignUp wasn't completed"));
        assertEquals(mails + 1, server().mails().size());
        // Opening that link on a fresh sign-in screen must forward to sign-up.
        SignUpActivity signUp = next(start(SignInActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link(NEW_USER.login)))), SignUpActivity.class);
        // The resumed sign-up reaches the call step again.
        tick(() -> signUp.findViewById(R.id.btn_sign_up_call_me).getVisibility() == View.VISIBLE);
    }

    // ------------------------------------------------------------ password reset

    @Test
    public void resetPassword() {
        SignInActivity signIn = start(SignInActivity.class, new Intent());
        click(signIn, R.id.txt_forgot_password);
        ResetPasswordStartActivity request = next(signIn, ResetPasswordStartActivity.class);
        type(request, R.id.edit_login, DOCTOR.login);
        click(request, R.id.btn_reset_password);
        // The request screen closes itself once the server accepts, so waiting on isFinishing
        // waits for that reply.
        waitFor(request::isFinishing);
        assertEquals("Email with instructions has been sent", ShadowToast.getTextOfLatestToast());

        // The reset link from the doctor's last mail is opened on a fresh sign-in screen and must
        // forward to the new-password screen.
        SignInActivity fromLink = start(SignInActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link(DOCTOR.login))));
        ResetPasswordFinishActivity newPassword = next(fromLink, ResetPasswordFinishActivity.class);
        type(newPassword, R.id.edit_password, "n3w-secret");
        type(newPassword, R.id.edit_confirm_password, "n3w-secret");
        click(newPassword, R.id.btn_reset_password);
        waitFor(newPassword::isFinishing);
        assertEquals("Your password has been reset", ShadowToast.getTextOfLatestToast());
        // The new password must work on the screen that handled the link.
        signIn(DOCTOR.login, "n3w-secret", fromLink);
        assertTrue(App.content.isSignedIn());
    }

    @Test
    public void resetPasswordRefusesUnknownEmailAndUnequalPasswords() {
        ResetPasswordStartActivity request = start(ResetPasswordStartActivity.class, new Intent());
        click(request, R.id.image_logo); // the debug e-mail, not signed up yet
        click(request, R.id.btn_reset_password);
        // The unknown-address error comes from the server, so the test waits for it.
        waitFor(() -> error(request, R.id.edit_login) != null);
        assertEquals("Email not fount", error(request, R.id.edit_login).toString());

        // The screen opens with a session extra. The mismatch below is caught locally, so no wait
        // follows the click.
        ResetPasswordFinishActivity newPassword = start(ResetPasswordFinishActivity.class, new Intent().putExtra("session", "s"));
        // The confirmation is the debug new user's password plus one character, so it cannot equal
        // the password the logo filled.
        click(newPassword, R.id.image_logo);
        type(newPassword, R.id.edit_confirm_password, NEW_USER.password + "x");
        click(newPassword, R.id.btn_reset_password);
        assertEquals(newPassword.getString(R.string.err_valid_passwords_not_equals),
                error(newPassword, R.id.edit_confirm_password).toString());
    }

    // ------------------------------------------------------------ helpers

    /**
     * From the launcher: stage 1 of sign-up as the debug new user (logo) in the role at that spinner
     * position; the mailed link opened on the phone brings back the running splash (singleTask, which
     * closes the screens above it) and opens the sign-up it names. Returns that screen once it offers
     * the call.
     */
    private static ActivityController<SignUpActivity> callOffered(int role) {
        // Starting from the launcher keeps the splash alive underneath, and the mailed link later
        // reaches it through newIntent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // One idle second lets the splash's delay pass so that it starts sign-in.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SignInActivity signIn = next(splash.get(), SignInActivity.class);
        click(signIn, R.id.txt_register);
        // A controller is built here so the screen can later be destroyed, as when the person
        // leaves it.
        ActivityController<SignUpActivity> first =
                Robolectric.buildActivity(SignUpActivity.class, shadowOf(signIn).getNextStartedActivity()).setup();
        select(first.get(), R.id.spinner_sign_up_role, role);
        // The logo fills the debug new user's details.
        click(first.get(), R.id.image_logo);
        click(first.get(), R.id.btn_register);
        // Stage 1 is accepted once the screen asks for the e-mail link. tick keeps the clock
        // moving so the screen's delayed work can run.
        tick(() -> text(first.get(), R.id.text_progress).equals("Please, confirm your email by opening link"));
        // With this instance destroyed, the link cannot come back to it and must reach the splash.
        first.pause().stop().destroy();

        // The link is delivered to the splash that is already running, as singleTask does, instead
        // of starting a new one.
        splash.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link(NEW_USER.login))));
        // The splash forwards to sign-in and sign-in forwards to sign-up. The intent that sign-in
        // started builds the screen that is returned.
        ActivityController<SignUpActivity> signUp = Robolectric.buildActivity(SignUpActivity.class,
                shadowOf(next(splash.get(), SignInActivity.class)).getNextStartedActivity()).setup();
        // The screen is ready once the "Call me" button is shown.
        tick(() -> signUp.get().findViewById(R.id.btn_sign_up_call_me).getVisibility() == View.VISIBLE);
        return signUp;
    }

    /** callOffered, then "Call me" and the shown digits keyed into the call: the screen asks for stage 2. */
    private static SignUpActivity phoneConfirmed(int role) {
        SignUpActivity signUp = callOffered(role).get();
        // Tapping the button makes the screen show, after a delay, the digits to key into the
        // call.
        click(signUp, R.id.btn_sign_up_call_me);
        tick(() -> text(signUp, R.id.text_progress).startsWith("We calling you"));
        // The digits are the progress text with every non-digit removed. For example, "We calling
        // you, key 4 2 7" sends "427". keyDigits must report a match.
        assertTrue(server().keyDigits(NEW_USER.phoneNumber, text(signUp, R.id.text_progress).replaceAll("\\D", "")));
        // The password fields appearing marks stage 2.
        tick(() -> signUp.findViewById(R.id.ll_passwords).getVisibility() == View.VISIBLE);
        return signUp;
    }

    /** Stage 2: address and password, "Continue"; waits for the screen to close. */
    private static void finishSignUp(SignUpActivity signUp) {
        // The address helper waits for suggestions before the passwords are typed.
        address(signUp, "1200 Maple Street, Vancouver, BC");
        type(signUp, R.id.edit_password, NEW_USER.password);
        type(signUp, R.id.edit_confirm_password, NEW_USER.password);
        click(signUp, R.id.btn_register);
        // The screen closing is the sign that the server accepted stage 2.
        waitFor(signUp::isFinishing);
    }

    /** Types an address and waits for the server's suggestions, of which it is one. */
    private static void address(Activity activity, String description) {
        AutoCompleteTextView view = activity.findViewById(R.id.autocomplete_address);
        view.setText(description);
        // The wait ends once any suggestion is listed. No row is selected, so the field keeps the
        // typed text.
        waitFor(() -> view.getAdapter().getCount() > 0);
    }

    private static SignInActivity signIn(String login, String password) {
        // Each call opens a fresh sign-in screen.
        return signIn(login, password, start(SignInActivity.class, new Intent()));
    }

    /** Signs in on that screen and waits for the server's answer (an error or the next screen). */
    private static SignInActivity signIn(String login, String password, SignInActivity signIn) {
        ((TextView) signIn.findViewById(R.id.edit_login)).setError(null);
        ((TextView) signIn.findViewById(R.id.edit_password)).setError(null);
        // Errors were cleared just above, so an error left from an earlier attempt cannot end the
        // wait below.
        type(signIn, R.id.edit_login, login);
        type(signIn, R.id.edit_password, password);
        click(signIn, R.id.btn_login);
        // Any one of the three outcomes ends the wait, and callers then assert which one happened.
        waitFor(() -> error(signIn, R.id.edit_login) != null || error(signIn, R.id.edit_password) != null
                || App.content.isSignedIn());
        return signIn;
    }

    /** The link of the last mail sent to that address. */
    private static String link(String to) {
        // Stays null when no mail went to that address.
        String link = null;
        // Each matching mail overwrites the link, so the last match in the server's list wins.
        for (StubServer.Mail mail : server().mails())
            if (mail.to.equals(to)) link = mail.link;
        return link;
    }

    /** waitFor while the clock runs, so the screen's delayed work (polls, debounces) comes due. */
    private static void tick(BooleanSupplier condition) {
        // Each check first runs the main looper half a second forward, so a condition that depends
        // on delayed callbacks can become true. The clock keeps moving for as long as waitFor
        // keeps checking.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static String text(Activity activity, int id) {
        // The cast throws if the view is not a TextView, and the call fails with a
        // NullPointerException if the id is not in the screen's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
