/*
 * Runs the sign-in screen: it validates the email and password fields, starts sign-in through the
 * shared App content, and routes the user to a role-specific start screen once a session exists.
 * On first creation it also handles incoming view links for password reset and email sign-up,
 * skips straight to routing when a session already exists, and otherwise clears App storage.
 * Server error codes come back through onEvent and are shown as errors on the login or password
 * field.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Session;
import com.welnonia.miqarerx.modules.patient.activity.MainPatientActivity;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;

@SuppressWarnings("ConstantConditions")
public class SignInActivity extends BaseActivity implements View.OnClickListener, EditText.OnEditorActionListener
{
private static final String ERROR_TAG = "error";

private static final int DIALOG_ID_PHARMACY_LOGGED = 1;

/**
 * Index into LoginCredentials.values() for inputHelper; starts at -1 so the first call lands on 0.
 */
private int      helperIndex = -1;
private EditText editLogin;
private EditText editPassword;

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_sign_in);
	getSupportActionBar().hide();

	editLogin = (EditText) findViewById(R.id.edit_login);
	editPassword = (EditText) findViewById(R.id.edit_password);

	editPassword.setOnEditorActionListener(this);

	findViewById(R.id.btn_login).setOnClickListener(this);
	findViewById(R.id.txt_register).setOnClickListener(this);

	// Runs only on first creation, so a recreated activity neither replays a link nor relaunches
	// the next screen.
	if (null == savedInstanceState)
	{
		Intent intent = getIntent();
		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action))
		{
			Uri data = intent.getData();
			String path = data.getPath();

			// Both paths pass the link's "session" query value on; any other path is ignored and
			// the form stays shown.
			if ("/api/reset_password".equals(path))
			{
				launchResetPasswordFinishActivity(data.getQueryParameter("session"));
			}
			else if ("/api/sign/up/email".equals(path))
			{
				launchRegisterActivity(data.getQueryParameter("session"));
			}
		}
		else if (App.content.isSignedIn())
		{
			// chooseNextActivityAndLaunch declares NullPointerException, so a failure here is only
			// logged and the form stays usable.
			try
			{
				chooseNextActivityAndLaunch();
			} catch (Exception e)
			{
				Log.e(ERROR_TAG, e.getMessage());
			}
		}
		else
		{
			App.storage.clear();
		}
	}
}

/**
 * Empty, so a login-required event does nothing on the screen that performs login.
 */
@Override
protected void onLoginRequired()
{
}

@Override
public void onClick(View v)
{
	switch (v.getId())
	{
		case R.id.btn_login:
			goLogin();
			break;

		case R.id.txt_register:
			launchRegisterActivity(null);
			break;

		case R.id.image_logo:
			inputHelper();
			break;

		default:
			Utils.throwWtf();
	}
}

public void onForgotPasswordClicked(View btn)
{
	launchResetPasswordStartActivity();
}

@Override
public void goLogin()
{
	// Validation stops at the first bad field; process() presents that error and signIn is not
	// called.
	try
	{
		processLogin();
	} catch (Validator.Error error)
	{
		error.process();
	}
}

private void inputHelper()
{
	// Cycles with wrap-around: with three credential sets the index goes 0, 1, 2, then 3 resets to
	// 0.
	helperIndex++;
	if (helperIndex == LoginCredentials.values().length)
		helperIndex = 0;

	LoginCredentials lc = LoginCredentials.values()[helperIndex];
	editLogin.setText(lc.login);
	editPassword.setText(lc.password);
}

private void processLogin() throws Validator.Error
{
	// The email is checked before the password, so an empty or invalid email is reported even when
	// the password is also empty.
	String login = Validator.Helper.getEmail(editLogin,
			R.string.err_valid_input_email, R.string.err_valid_invalid_login);
	String password = Validator.Helper.getNotEmpty(editPassword, R.string.err_valid_input_password);

	App.content.signIn(login, password);
}

public void onEvent(Session session)
{
	// Clearing first means the fields are empty if the user comes back to this screen.
	editLogin.setText("");
	editPassword.setText("");

	chooseNextActivityAndLaunch();
}

@Override
public void onEvent(Api.Re re)
{
	// Bad credentials are marked on the password field and account-state errors on the login
	// field; any other code gets no handling here.
	if (re.is("e_invalid_credentials"))
	{
		new Validator.SingleError(editPassword, "Invalid login or password").process();
	}
	else if (re.is("e_approval_waiting"))
	{
		new Validator.SingleError(editLogin, "Account wasn't approved").process();
	}
	else if (re.is("e_approval_declined"))
	{
		new Validator.SingleError(editLogin, "Account approval has been declined").process();
	}
	else if (re.is("e_sign_up_unfinished"))
	{
		new Validator.SingleError(editLogin, "SignUp wasn't completed for your account. " +
				"We sent email with instructions for complete").process();
	}
}

@Override
public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
{
	// Only the password field registers this listener, so any other view reaching here is treated
	// as impossible.
	if (editPassword == v)
	{
		if (EditorInfo.IME_ACTION_GO == actionId)
		{
			goLogin();
			// Returning true consumes the GO action; other actions return false and keep their
			// default behaviour.
			return true;
		}
	}
	else
	{
		throw Utils.wtf();
	}
	return false;
}

/**
 * Role 4 gets the pharmacist dialog; any unlisted value launches nothing, leaving the user on
 * this screen.
 */
private void chooseNextActivityAndLaunch() throws NullPointerException
{
	// choose the start screen by the signed-in user's role
	switch (App.content.getSession().access.role)
	{
		// These three roles share the patient management screen.
		case P.ROLE_ADMIN:
		case P.ROLE_DOCTOR:
		case P.ROLE_PHARMACIST:
			launchMainActivity(PatientManageActivity.class);
			break;

		case P.ROLE_DELIVERY:
			launchMainActivity(DeliveryOrderManageActivity.class);
			break;

		case P.ROLE_PATIENT:
			Intent in = new Intent(this, MainPatientActivity.class);
			// Starting in a new, cleared task removes the sign-in screen from the back stack.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(in);
			break;

		case P.ROLE_PHARMACY_ADMIN:
			showPharmacistLoggedInDialog();
			break;
	}
}

private void showPharmacistLoggedInDialog()
{
	// The dialog ID lets the confirm callbacks below tell this dialog apart from others.
	ConfirmDialogFragment.newInstance(
			DIALOG_ID_PHARMACY_LOGGED,
			"Please log in medportal.example",
			"MedPortal Pharmacist",
			"Log in Web",
			"Back to App",
			null)
			.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
}

@Override
public void onConfirmDialogRight(int dialogId, Bundle bundle)
{
	switch (dialogId)
	{
		// Nothing is launched, so the user stays on the sign-in screen.
		case DIALOG_ID_PHARMACY_LOGGED:
			// do nothing
			break;

		default:
			super.onConfirmDialogRight(dialogId, bundle);
	}
}

@Override
public void onConfirmDialogLeft(int dialogId, Bundle bundle)
{
	switch (dialogId)
	{
		// The left button of this dialog opens the web login in a browser.
		case DIALOG_ID_PHARMACY_LOGGED:
			launchBrowserWelnoNia();
			break;

		default:
			// Dialog IDs this class does not own are passed to the base class.
			super.onConfirmDialogLeft(dialogId, bundle);
	}
}

private void launchMainActivity(Class<? extends BaseMainActivity> classOfActivity)
{
	Intent intent = new Intent(this, classOfActivity);
	// Same task flags as the patient branch, so back does not return to sign-in.
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	startActivity(intent);
}

private void launchRegisterActivity(String emailSession)
{
	Intent intent = new Intent(this, SignUpActivity.class);
	// The extra is null when registration starts from the button rather than from a link.
	intent.putExtra("session", emailSession);
	startActivity(intent);
}

private void launchResetPasswordStartActivity()
{
	Intent intent = new Intent(this, ResetPasswordStartActivity.class);
	startActivity(intent);
}

private void launchResetPasswordFinishActivity(String session)
{
	Intent intent = new Intent(this, ResetPasswordFinishActivity.class);
	intent.putExtra("session", session);
	startActivity(intent);
}

private void launchBrowserWelnoNia()
{
	Intent intent = new Intent(Intent.ACTION_VIEW);
	// The browsable category limits matching activities to those that accept browsable view
	// intents.
	intent.addCategory(Intent.CATEGORY_BROWSABLE);
	intent.setData(Uri.parse("https://app.medportal.example/#/login"));
	startActivity(intent);
}
}
