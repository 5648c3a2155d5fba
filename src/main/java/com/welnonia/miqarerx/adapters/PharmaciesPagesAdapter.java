package com.welnonia.miqarerx.adapters;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welnonia.miqarerx.fragments.PharmaciesNearToFragment;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Profile;
import com.welnonia.miqarerx.utils.Utils;

/**
 * Pager with a page of pharmacies near the patient's address, when one is known, and a page near
 * the current location, when one is known.
 */
public class PharmaciesPagesAdapter extends FragmentPagerAdapter
{
	public static final int INVALID_POSITION = -1;

	private final int count;
	public final int positionNearToPatient;
	private final Patient.Detailed patient;
	public final int positionNearToHere;
	private final Location location;

	public PharmaciesPagesAdapter(FragmentManager fm, Patient.Detailed patient, Location location)
	{
		super(fm);

		Profile profile = patient.getProfile();

		if (location != null && profile.getAddress() != null)
		{
			// Both pages exist: the patient page comes first at 0, the location page at 1, count
			// 2.
			positionNearToPatient = 0;
			positionNearToHere = positionNearToPatient + 1;
			count = positionNearToHere + 1;
		}
		else if (profile.getAddress() == null)
		{
			// No patient address: the patient page is dropped, so the location page lands at -1 +
			// 1 = 0 and the count is 1.
			positionNearToPatient = INVALID_POSITION;
			positionNearToHere = positionNearToPatient + 1;
			count = positionNearToHere + 1;
		}
		else
		{
			// No location: the patient page alone, at 0.
			positionNearToPatient = 0;
			positionNearToHere = INVALID_POSITION;
			count = 1;
		}

		this.patient = patient;
		this.location = location;
	}

	@Override
	public Fragment getItem(int position)
	{
		PharmaciesNearToFragment fragment;
		// The location page is checked first; with one page, position 0 is that page and never the
		// invalid -1.
		if (position == positionNearToHere)
		{
			fragment = PharmaciesNearToFragment.NearToLocation.newInstance(location);
		}
		else if (position == positionNearToPatient)
		{
			fragment = PharmaciesNearToFragment.NearToPatient.newInstance(patient.getId());
		}
		else
			throw Utils.wtf();
		return fragment;
	}

	@Override
	public int getCount()
	{
		return count;
	}
}
