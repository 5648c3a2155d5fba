/*
 * Runs a multi-step registration screen whose layout follows the server-side progress of a sign-up
 * session. With no session, register validates the role and profile and submits stage one. A
 * session locks the identity fields and starts a one-second status poll through actionStatusGet,
 * whose results setStatus turns into the email message, the phone-call digits flow, or the final
 * form with address, pharmacy and passwords. Stage two submits that form against the same session.
 * A session can also come from a "session" intent extra, and all sign-up state survives recreation
 * through the saved bundle.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welnonia.debugcredentials.RegisterCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.AddressAdapter;
import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.events.SignUpCallPreparedEvent;
import com.welnonia.miqarerx.events.SignUpEmailConfirmedEvent;
import com.welnonia.miqarerx.events.SignUpSuccessEvent;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Person;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.models.Profile;
import com.welnonia.miqarerx.models.SignUp2Rq;
import com.welnonia.miqarerx.models.SignUpEmailRs;
import com.welnonia.miqarerx.models.SignUpSession;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;
import com.welnonia.miqarerx.views.ProfileView;

import java.util.ArrayList;
import java.util.List;

public class SignUpActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        AdapterView.OnItemSelectedListener
{
    /**
     * Request codes that onBaseActivityResult uses to recognise results from the pharmacy
     * selection and creation screens; both are handled the same way, so they only need to differ
     * from each other.
     */
    private static final int RC_PHARMACY_SELECT = 1000;

    private static final int RC_PHARMACY_CREATE = RC_PHARMACY_SELECT + 1;

    private Spinner spinnerRole;
    private LinearLayout llNpi;
    private EditText editNpi;
    private ProfileView profileView;
    private LinearLayout llPharmacy;
    private EditText editPharmacy;
    private LinearLayout llPasswords;
    private EditText editPassword;
    private EditText editConfirmPassword;
    private LinearLayout llProcess;
    private TextView textProgress;
    private Button btnCallMe;
    private Button btnRegister;

    /**
     * Null until stage one succeeds or an email session arrives; once set, goRegister switches to
     * stage two and setStatus starts scheduling status polls.
     */
    private SignUpSession signUpSession;
    /**
     * Last status applied by setStatus; a new status equal to this one does not redraw the layout
     * unless the call is forced.
     */
    private Person.Status signUpStatus;
    private SignUpEmailRs signUpEmailRs;
    private Pharmacy pharmacy;
    /**
     * Confirmation digits from the call-prepare response; while null, onCreate asks for a call to
     * be prepared again when a session exists.
     */
    private String digits;
    /**
     * Debounced availability check, posted 500 ms after the last edit of a valid email; only the
     * email text is sent, and a conflict marks the email or phone field.
     */
    private final Runnable actionCheckEmail = new Runnable()
    {
        @Override
        public void run()
        {
            String email = profileView.editEmail.getText().toString();

            // A success needs no action; only the error callback reports conflicts.
            App.api.signCheckEmail(email, SignUpActivity.this, new Api.SCall()
            {
                @Override
                public void onS(Api.Rs r)
                {
                }

                @Override
                public void onE(Api.Re e)
                {
                    // Compares the error value against two codes to choose which field gets the
                    // inline error; any other value is ignored here.
                    if ("e_email_exists".equals(e.m))
                    {
                        new Validator.SingleError(profileView.editEmail, "This email address already in use").process();
                    }
                    else if ("e_phone_number_exists".equals(e.m))
                    {
                        new Validator.SingleError(profileView.editPhone, "This phone number already in use")
                                .process();
                    }
                }
            });
        }
    };
    /**
     * One status request for the current session; setStatus posts it again each time it runs with
     * an unfinished session, and onStop cancels it.
     */
    private final Runnable actionStatusGet = new Runnable()
    {
        @Override
        public void run()
        {
            App.content.signUpStatus(signUpSession);
        }
    };
    /**
     * Created on the main thread, so debounce and polling both run there and can be cancelled with
     * removeCallbacks.
     */
    private final Handler main = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sign_up);

        getSupportActionBar().hide();

        spinnerRole = (Spinner)findViewById(R.id.spinner_sign_up_role);
        llNpi = (LinearLayout)findViewById(R.id.ll_sign_up_npi);
        editNpi = (EditText)findViewById(R.id.edit_sign_up_npi);
        profileView = (ProfileView)findViewById(R.id.profile_register);
        llPharmacy = (LinearLayout)findViewById(R.id.ll_sign_up_pharmacy);
        editPharmacy = (EditText)findViewById(R.id.edit_sign_up_pharmacy);
        llPasswords = (LinearLayout)findViewById(R.id.ll_passwords);
        editPassword = (EditText)findViewById(R.id.edit_password);
        editConfirmPassword = (EditText)findViewById(R.id.edit_confirm_password);
        llProcess = (LinearLayout)findViewById(R.id.ll_process);
        textProgress = (TextView)findViewById(R.id.text_progress);
        btnCallMe = (Button)findViewById(R.id.btn_sign_up_call_me);
        btnRegister = (Button)findViewById(R.id.btn_register);

        // Roles: 1 doctor, 2 delivery, 3 pharmacist, 4 pharmacy admin
        List<P.Role> roles = new ArrayList<>();
        // Insertion order defines the spinner positions, so delivery is the default on a fresh
        // screen, and setPreFilledFromEmailSession has to search by role value instead of assuming
        // a position.
        roles.add(new P.Role(P.ROLE_DELIVERY));
        roles.add(new P.Role(P.ROLE_DOCTOR));
        roles.add(new P.Role(P.ROLE_PHARMACIST));
        roles.add(new P.Role(P.ROLE_PHARMACY_ADMIN));

        spinnerRole.setAdapter(new NamedAdapter(this, roles, R.layout.row_named, R.layout.row_dropdown_named));
        spinnerRole.setOnItemSelectedListener(this);

        llPharmacy.setOnClickListener(this);
        editPharmacy.setOnClickListener(this);
        // Only the confirm-password field gets an editor listener, which is why onEditorAction
        // treats any other view as impossible.
        editConfirmPassword.setOnEditorActionListener(this);
        btnCallMe.setOnClickListener(this);
        btnRegister.setOnClickListener(this);

        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.txt_already_registered).setOnClickListener(this);

        Pharmacy fromSavedPharmacy = null;

        // A fresh launch may carry an email-link session id; a recreated one restores everything
        // from the keys written in onSaveInstanceState, so the two paths never mix.
        if(savedInstanceState == null)
        {
            String emailSessionId = getIntent().getStringExtra("session");

            if(emailSessionId != null)
            {
                // The form is filled only when a SignUpEmailConfirmedEvent arrives; until then the
                // screen behaves as a blank stage-one form.
                App.content.signUpEmail(emailSessionId);
            }
        }
        else
        {
            signUpSession = savedInstanceState.getParcelable("session");
            signUpStatus = (Person.Status)savedInstanceState.getSerializable("status");
            signUpEmailRs = savedInstanceState.getParcelable("email");
            digits = savedInstanceState.getString("digits");
            fromSavedPharmacy = savedInstanceState.getParcelable("pharmacy");
        }

        // With a restored session this disables the identity fields and hides the register button;
        // with null it changes nothing.
        setSession(signUpSession);

        setPreFilledFromEmailSession(signUpEmailRs);

        profileView.editEmail.addTextChangedListener(new TextWatcher()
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
                // A disabled email field means a session already owns the address, so no check
                // runs; removing the pending run first restarts the 500 ms wait on every
                // keystroke, so fast typing yields at most one request once typing pauses.
                if(profileView.editEmail.isEnabled())
                {
                    main.removeCallbacks(actionCheckEmail);

                    if(Utils.isValidEmail(s.toString()))
                    {
                        main.postDelayed(actionCheckEmail, 500);
                    }
                }
            }
        });

        // Digits already received before recreation are shown again instead of asking the server
        // to prepare another call.
        if(digits == null)
        {
            if(signUpSession != null)
            {
                App.content.signUpCallPrepare(signUpSession);
            }
        }
        else
        {
            showConfirmationDigits();
        }

        // Runs last so a restored pharmacy refills its text field; on a fresh start the field is
        // cleared.
        setPharmacy(fromSavedPharmacy);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreate.
        outState.putParcelable("session", signUpSession);
        outState.putSerializable("status", signUpStatus);
        outState.putParcelable("email", signUpEmailRs);
        outState.putString("digits", digits);
        outState.putParcelable("pharmacy", pharmacy);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Forced so the layout is rebuilt even when the status equals the stored one, e.g. after
        // recreation; this also restarts the polling that onStop cancelled.
        setStatus(signUpStatus, true);
    }

    @Override
    protected void onStop()
    {
        // Drops a pending email check and the status poll while the screen is hidden; onStart
        // resumes polling through setStatus.
        main.removeCallbacks(actionCheckEmail);
        main.removeCallbacks(actionStatusGet);

        super.onStop();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.ll_sign_up_pharmacy:
            case R.id.edit_sign_up_pharmacy:
                goPharmacy();
                break;
            case R.id.btn_sign_up_call_me:
                // Stays disabled until showConfirmationDigits re-enables it after a new
                // call-prepare response, which blocks repeated call requests.
                btnCallMe.setEnabled(false);
                App.content.signUpCallConfirm(signUpSession);
                break;
            case R.id.btn_register:
                goRegister();
                break;
            case R.id.txt_already_registered:
                finish();
                break;
            case R.id.image_logo:
                inputHelper();
                break;
            default:
                // Any other clicked id is a wiring error.
                Utils.throwWtf();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean processed;

        if(v == editConfirmPassword)
        {
            if(EditorInfo.IME_ACTION_GO == actionId)
            {
                // The IME Go action on the last field submits like the register button; other
                // actions return false so the keyboard handles them itself.
                goRegister();

                processed = true;
            }
            else
            {
                processed = false;
            }
        }
        else
        {
            throw Utils.wtf();
        }

        return processed;
    }

    /**
     * Starts at -1 so the first inputHelper call picks entry 0.
     */
    private int helperIndex = -1;

    private void inputHelper()
    {
        // After the last entry the index wraps to 0; with three entries, successive calls pick 0,
        // 1, 2, 0.
        helperIndex++;

        if(helperIndex == RegisterCredentials.values().length)
        {
            helperIndex = 0;
        }

        RegisterCredentials rc = RegisterCredentials.values()[helperIndex];

        profileView.editEmail.setText(rc.login);
        profileView.editFirstName.setText(rc.firstName);
        profileView.editLastName.setText(rc.lastName);
        profileView.editPhone.setText(rc.phoneNumber);
        editPassword.setText(rc.password);
        editConfirmPassword.setText(rc.password);

        // The NPI is filled only when the doctor role is selected.
        P.Role selectedRole = (P.Role)spinnerRole.getSelectedItem();

        switch(selectedRole.role)
        {
            case P.ROLE_DOCTOR:
                editNpi.setText(rc.npi);
                break;
            default:
                break;
        }
    }

    private void goPharmacy()
    {
        P.Role role = (P.Role)spinnerRole.getSelectedItem();

        // Doctors have no pharmacy step; pharmacists and delivery staff pick an existing pharmacy,
        // and a pharmacy admin creates or edits one.
        switch(role.role)
        {
            case P.ROLE_PHARMACIST:
            case P.ROLE_DELIVERY:
                launchPharmacySelection();
                break;
            case P.ROLE_PHARMACY_ADMIN:
                launchPharmacyCreation();
                break;
        }
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onBaseActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            case RC_PHARMACY_SELECT:
            case RC_PHARMACY_CREATE:

                // A cancelled result leaves the current pharmacy as it was; an OK result must
                // carry a "pharmacy" extra.
                if(RESULT_OK == resultCode)
                {
                    setPharmacy(data.getParcelableExtra("pharmacy"));
                }

                break;
        }
    }

    private void launchPharmacySelection()
    {
        Intent intent = new Intent(this, SignUpPharmacySelectActivity.class);
        intent.putExtra("session", signUpSession);

        startActivityForResult(intent, RC_PHARMACY_SELECT);
    }

    private void launchPharmacyCreation()
    {
        Intent intent = new Intent(this, SignUpPharmacyEditActivity.class);

        intent.putExtra("session", signUpSession);
        // The current pharmacy, possibly null, is passed so a previously entered one can be edited
        // instead of being typed again.
        intent.putExtra("pharmacy", pharmacy);

        startActivityForResult(intent, RC_PHARMACY_CREATE);
    }

    private void goRegister()
    {
        try
        {
            // No session means the identity step, otherwise the final step; a Validator.Error from
            // either stage is shown on its field by process(), and nothing is sent.
            if(signUpSession == null)
            {
                processStage1();
            }
            else
            {
                processStage2();
            }
        }
        catch(Validator.Error e)
        {
            e.process();
        }
    }

    private void processStage1()
            throws Validator.Error
    {
        int role = ((P.Role)spinnerRole.getSelectedItem()).role;
        Profile profile = profileView.getValue();

        Person person;

        if(role == P.ROLE_DOCTOR)
        {
            // Converting the parsed long back with String.valueOf drops leading zeros, so 00123 is
            // sent as 123.
            String npi = String.valueOf(Validator.Helper.getLong(editNpi, R.string.err_valid_input_physician_id,
                    R.string.err_valid_invalid_physician_id));

            person = new Person.Doctor(npi, profile);
        }
        else if(role == P.ROLE_DELIVERY)
        {
            person = new Person.Delivery(profile);
        }
        else if(role == P.ROLE_PHARMACIST)
        {
            person = new Person.Pharmacist(profile);
        }
        else if(role == P.ROLE_PHARMACY_ADMIN)
        {
            person = new Person.PharmacyAdmin(profile);
        }
        else
        {
            // Unreachable with the four roles added in onCreate.
            throw new RuntimeException("wtf?");
        }

        // The session created by this request is applied in onEvent(SignUpSession).
        App.content.signUp1(person);
    }

    /**
     * A null status shows the "wait one moment" text and schedules the first poll.
     */
    public void onEvent(SignUpSession session)
    {
        setSession(session);
        setStatus(null, true);
    }

    /**
     * Only a non-null session changes the UI, and passing null never re-enables the fields; the
     * hidden register button returns only when the status reaches signup_waiting.
     */
    private void setSession(SignUpSession session)
    {
        signUpSession = session;

        if(signUpSession != null)
        {
            spinnerRole.setEnabled(false);
            profileView.editFirstName.setEnabled(false);
            profileView.editLastName.setEnabled(false);
            profileView.editEmail.setEnabled(false);
            profileView.editPhone.setEnabled(false);

            // From here on, address lookups go through the sign-up session.
            profileView.address.setAddressProvider(new AddressAdapter.Provider.SignUp(signUpSession));

            btnRegister.setText("Continue");
            btnRegister.setVisibility(View.GONE);
        }
    }

    private void setPreFilledFromEmailSession(SignUpEmailRs rs)
    {
        signUpEmailRs = rs;

        if(rs != null)
        {
            // The email response is also a SignUpSession, so it locks the form the same way a
            // stage-one session does.
            setSession(rs);

            NamedAdapter adapter = (NamedAdapter)spinnerRole.getAdapter();

            int count = adapter.getCount();
            int originRole = rs.getRole();

            // Selects the entry whose role equals the server's role; if none matches, the previous
            // selection stays.
            for(int i = 0; i < count; i++)
            {
                P.Role role = (P.Role)adapter.getItem(i);

                if(role.role == originRole)
                {
                    spinnerRole.setSelection(i);
                    break;
                }
            }

            // Both optional rows are hidden, then the NPI row is shown again only for a doctor,
            // with the NPI taken from the response.
            llNpi.setVisibility(View.GONE);
            llPharmacy.setVisibility(View.GONE);

            profileView.setValue(rs.profile);

            switch(rs.getRole())
            {
                case P.ROLE_DOCTOR:
                    llNpi.setVisibility(View.VISIBLE);
                    editNpi.setText(rs.npi);
                    break;
            }
        }
    }

    private void setPharmacy(Pharmacy pharmacy)
    {
        // Kept for the saved bundle and for stage two; null clears the displayed name.
        this.pharmacy = pharmacy;

        if(pharmacy == null)
        {
            editPharmacy.setText("");
        }
        else
        {
            editPharmacy.setText(pharmacy.getDisplayedName());
        }
    }

    private void setStatus(Person.Status status, boolean force)
    {
        // Redraws only when the status changes or force is set, but the poll at the end is
        // scheduled either way.
        if(signUpStatus != status || force)
        {
            signUpStatus = status;

            // signup_waiting is the final form: the pharmacy row for roles that need one, plus the
            // address, passwords and register button, with the progress area hidden.
            if(status == Person.Status.signup_waiting)
            {
                switch(getSelectedRole())
                {
                    case P.ROLE_DELIVERY:
                    case P.ROLE_PHARMACIST:
                    case P.ROLE_PHARMACY_ADMIN:
                        llPharmacy.setVisibility(View.VISIBLE);
                        break;
                }

                profileView.address.setVisibility(View.VISIBLE);
                llPasswords.setVisibility(View.VISIBLE);

                llProcess.setVisibility(View.GONE);
                btnCallMe.setVisibility(View.GONE);
                btnRegister.setVisibility(View.VISIBLE);
                llProcess.setVisibility(View.GONE);

            }
            else
            {
                // Every other status hides the final-form fields and shows the progress area only
                // once a session exists.
                profileView.address.setVisibility(View.GONE);
                profileView.llGender.setVisibility(View.GONE);
                llPasswords.setVisibility(View.GONE);

                if(signUpSession == null)
                {
                    llProcess.setVisibility(View.GONE);
                }
                else
                {
                    llProcess.setVisibility(View.VISIBLE);

                    if(status == Person.Status.email_waiting)
                    {
                        textProgress.setText("Please, confirm your email by opening link");
                    }
                    else if(status == Person.Status.phone_ready)
                    {
                        // Digits that are already known are shown with the Call Me button;
                        // otherwise only the plain request message appears.
                        if(digits == null)
                        {
                            textProgress.setText("Please, confirm your phone number");
                        }
                        else
                        {
                            showConfirmationDigits();
                        }
                    }
                    else if(status == Person.Status.phone_waiting)
                    {
                        // Asks for call digits, which onEvent(SignUpCallPreparedEvent) stores and
                        // displays.
                        App.content.signUpCallPrepare(signUpSession);
                    }
                    else if(status == null)
                    {
                        textProgress.setText(Html.fromHtml("Please, wait one moment"));
                    }
                    else if(status == Person.Status.phone_calling)
                    {
                        btnCallMe.setVisibility(View.GONE);
                        textProgress.setText(Html.fromHtml("We calling you.\n" +
                                "Please, confirm your phone number by entering digits <B>" + digits + "</B> " +
                                "for incoming call"));
                    }
                    else if(status == Person.Status.phone_error)
                    {
                        // After a failed call, new digits are requested and the button is
                        // relabelled so the user can retry.
                        App.content.signUpCallPrepare(signUpSession);
                        btnCallMe.setText("Repeat Call");
                    }
                }
            }
        }

        // Each call with a session and any status other than signup_waiting posts another status
        // request one second later; statuses come back through onEvent(Person.Status), which keeps
        // the loop going until the final form is reached.
        if(signUpSession != null && status != Person.Status.signup_waiting)
        {
            main.postDelayed(actionStatusGet, 1000);
        }
    }

    private void showConfirmationDigits()
    {
        textProgress.setText(Html.fromHtml("Please, confirm your phone number" +
                " by entering digits <B>" + digits + "</B> for incoming call"));
        btnCallMe.setEnabled(true);
        btnCallMe.setVisibility(View.VISIBLE);
    }

    /**
     * Pre-fills the form from the email response, then replaces any pending poll with an immediate
     * status request.
     */
    public void onEvent(SignUpEmailConfirmedEvent event)
    {
        setPreFilledFromEmailSession(event.rs);

        main.removeCallbacks(actionStatusGet);
        main.post(actionStatusGet);
    }

    /**
     * Not forced, so an identical status skips the redraw but still schedules the next poll.
     */
    public void onEvent(Person.Status status)
    {
        setStatus(status, false);
    }

    public void onEvent(SignUpCallPreparedEvent event)
    {
        // Kept for the phone_calling message and for saving across recreation.
        digits = event.rs.digits;

        showConfirmationDigits();
    }

    private void processStage2()
            throws Validator.Error
    {
        SignUp2Rq rq = new SignUp2Rq();

        // The address is read first, then the pharmacy and the passwords; the first
        // Validator.Error thrown ends the method before anything is sent.
        rq.setAddress(profileView.address.getValue(true));

        switch(getSelectedRole())
        {
            // The pharmacy is optional for delivery and pharmacists and is sent only as an id; a
            // pharmacy admin must supply one, sent as the full object; doctors send none.
            case P.ROLE_DELIVERY:
            case P.ROLE_PHARMACIST:
                if(pharmacy != null)
                {
                    rq.setPharmacyId(pharmacy.getId());
                }
                break;
            case P.ROLE_PHARMACY_ADMIN:
                if(pharmacy == null)
                {
                    throw new Validator.SingleError(editPharmacy, "Please, fill Pharmacy");
                }

                rq.setPharmacy(pharmacy);
                break;
        }

        // Each field must meet PASSWORD_MIN_LENGTH, with its own message, before the two are
        // compared.
        String password = Validator.Helper.getLargeText(editPassword,
                R.string.err_valid_input_password, Validator.PASSWORD_MIN_LENGTH, R.string.err_valid_password_too_small);

        String confirmPassword = Validator.Helper.getLargeText(editConfirmPassword,
                R.string.err_valid_input_confirm_password, Validator.PASSWORD_MIN_LENGTH,
                R.string.err_valid_input_confirm_password_too_small);

        if(!password.equals(confirmPassword))
        {
            throw new Validator.SingleError(editConfirmPassword, R.string.err_valid_passwords_not_equals);
        }

        rq.setPassword(password);

        App.content.signUp2(rq, signUpSession);
    }

    public void onEvent(SignUpSuccessEvent event)
    {
        // The response's approvalNeeded flag picks which success message is shown before the
        // screen closes.
        Toast.makeText(this, event.rs.approvalNeeded ? R.string.successful_register_approve_needed :
                R.string.successful_register_approve_without, Toast.LENGTH_LONG).show();

        finish();
    }

    @Override
    public void onEvent(Api.Re e)
    {
        // Duplicate email or phone errors go to the matching field; a missing or invalid session
        // ends the screen; every other error falls back to the base handling.
        if(e.is("e_email_exists"))
        {
            new Validator.SingleError(profileView.editEmail, "This email address already in use").process();
        }
        else if(e.is("e_phone_number_exists"))
        {
            new Validator.SingleError(profileView.editPhone, "This phone number already in use").process();
        }
        else if(e.is("e_session_not_found") || e.is("e_invalid_session"))
        {
            Toast.makeText(this, "Invalid session in email", Toast.LENGTH_LONG).show();

            finish();
        }
        else
        {
            super.onEvent(e);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The row is reset first, so switching away from doctor hides the NPI row.
        llNpi.setVisibility(View.GONE);

        switch(getSelectedRole())
        {
            case P.ROLE_DOCTOR:
                llNpi.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The spinner holds the four roles added in onCreate, so a selected item exists to cast.
     */
    private int getSelectedRole()
    {
        return ((P.Role)spinnerRole.getSelectedItem()).role;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    private void showInternetAccessConfirmationDialog()
    {
        FragmentManager fm = getSupportFragmentManager();

        // Checking the tag first prevents stacking a second dialog when one is already showing.
        if(fm.findFragmentByTag(ConfirmDialogFragment.TAG) == null)
        {
            ConfirmDialogFragment.newInstance(DIALOG_ID_INTERNET_ACCESS, getString(R.string.message_dialog_no_internet_access),
                    getString(R.string.title_dialog_no_internet_access), null).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        }
    }
}
