/*
 * Password reset opened from the patient's password screen: the same e-mail step as
 * ResetPasswordStartActivity, which sends the reset instructions.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import com.welnonia.miqarerx.activities.ResetPasswordStartActivity;

public class ResetPasswordActivity extends ResetPasswordStartActivity {
}
