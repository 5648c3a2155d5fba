/*
 * A profile form built as a compound view: it inflates one layout and exposes its input views as
 * public fields. getValue reads each field through the Validator helpers and builds a Profile, and
 * any of those steps may throw Validator.Error. setValue does the reverse and fills the inputs
 * from an existing Profile. The address sub-view is an AddressAutocomplete, so address handling
 * follows that view's rules.
 */
package com.welnonia.miqarerx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Profile;
import com.welnonia.miqarerx.utils.Validator;

public class ProfileView extends FrameLayout {
    private final View view;
    public final EditText editFirstName;
    public final EditText editLastName;
    public final EditText editEmail;
    public final EditText editPhone;
    public final LinearLayout llGender;
    public final RadioGroup radioGender;
    public final AddressAutocomplete address;

    public ProfileView(Context context) {
        this(context, null);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        view = LayoutInflater.from(context).inflate(R.layout.view_profile, null);

        editFirstName = view.findViewById(R.id.edit_profile_first_name);
        editLastName = view.findViewById(R.id.edit_profile_last_name);
        editEmail = view.findViewById(R.id.edit_profile_email);
        editPhone = view.findViewById(R.id.edit_profile_phone);
        llGender = view.findViewById(R.id.ll_profile_gender);
        radioGender = view.findViewById(R.id.radio_group_profile_gender);
        // This view comes from the layout, and its own setValue and getValue handle address
        // matching and the note.
        address = view.findViewById(R.id.address_profile);

        addView(view);
    }

    public Profile getValue() throws Validator.Error {
        // Java evaluates constructor arguments left to right, so the first invalid field throws
        // and the later fields are not checked. For example, an empty first name fails before the
        // email is read. Any checked id other than the male button, including -1 when no button is
        // checked, maps to Gender.F. The address uses the non-required getValue, so a missing
        // match gives a null address instead of an error.
        return new Profile(
                Validator.Helper.getNotEmpty(editFirstName, R.string.err_valid_input_first_name),
                Validator.Helper.getNotEmpty(editLastName, R.string.err_valid_input_last_name),
                Validator.Helper.getEmail(editEmail, R.string.err_valid_input_email, R.string.err_valid_invalid_email),
                Validator.Helper.getPhone(editPhone, R.string.err_valid_input_phone, R.string.err_valid_invalid_phone),
                radioGender.getCheckedRadioButtonId() == R.id.radio_btn_profile_male ? Profile.Gender.M : Profile.Gender.F,
                address.getValue()
        );
    }

    public void setValue(Profile profile) {
        // A null profile leaves every field as it was.
        if (profile != null) {
            editFirstName.setText(profile.getFirstName());
            editLastName.setText(profile.getLastName());
            editEmail.setText(profile.getEmail());
            editPhone.setText(profile.getPhoneNumber());
            // Any gender other than M selects the female button.
            radioGender.check(profile.getGender() == Profile.Gender.M ? R.id.radio_btn_profile_male : R.id.radio_btn_profile_female);
            address.setValue(profile.getAddress());
        }
    }
}
