package com.welnonia.miqarerx.c2scratch;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.AppTest;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.*;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.MedReviewContext;
import com.welnonia.miqarerx.models.Patient;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class C2ScratchTest extends AppTest {
    public static class Catcher {
        public Patient.Detailed patient;
        public MedReviewContext ctx;
        public void onEvent(Patient.Detailed p) { patient = p; }
        public void onEvent(MedReviewContext c) { ctx = c; }
    }

    @Test
    public void pharmacistWizard() {
        signIn(LoginCredentials.PHARMACIST);
        Catcher c = new Catcher();
        App.event.register(c);
        App.content.patientDetailed(102, true);
        waitFor(() -> c.patient != null);
        App.event.unregister(c);
        System.out.println("meds " + c.patient.medications.length + " reviews " + c.patient.medReviews.list.length);

        Intent in = new Intent(); in.putExtra("patient", c.patient);
        PatientRelatedMedReviewListActivity list = start(PatientRelatedMedReviewListActivity.class, in);
        ListView lv = (ListView) list.findViewById(R.id.list_reviews);
        System.out.println("rows " + lv.getAdapter().getCount());
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.menu_patient_related_med_review_list_new).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_patient_related_med_review_list_new));
        ActivityMedicationToReview toReview = next(list, ActivityMedicationToReview.class);
        click(toReview, R.id.start_review);
        MedicationProcessSlideActivity w = next(toReview, MedicationProcessSlideActivity.class);
        int n = c.patient.medications.length;
        for (int i = 0; i < n; i++) {
            EditText notes = (EditText) w.findViewById(R.id.pager).findViewWithTag(null) == null ? null : null;
            // fill visible page fields
            android.view.View page = frag(w, com.welnonia.miqarerx.fragments.MedicationSlideFragment.class, i);
            ((EditText) page.findViewById(R.id.note_text_view)).setText("note " + i);
            ((EditText) page.findViewById(R.id.dosage_text_view)).setText("1");
            ((EditText) page.findViewById(R.id.day_frequency_text_view)).setText("2");
            ((EditText) page.findViewById(R.id.hour_frequency_text_view)).setText("12");
            click(w, R.id.forward_frame);
        }
        android.view.View sum = frag(w, com.welnonia.miqarerx.fragments.ReviewSumaryFragment.class, -1);
        System.out.println("summary " + ((TextView) sum.findViewById(R.id.medications_count)).getText() + " cont " + ((TextView) sum.findViewById(R.id.continue_count)).getText());
        waitFor(() -> true);
        click(w, R.id.forward_frame);
        android.view.View doc = frag(w, com.welnonia.miqarerx.fragments.DoctorChooseFragment.class, -1);
        System.out.println("doctor page npi " + ((TextView) doc.findViewById(R.id.pni_text_view)).getText());
        click(w, R.id.forward_frame);
        Intent sig = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(102, sig.getIntExtra("patient", 0));
        Intent data = new Intent(); data.putExtra("signature", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        shadowOf(w).receiveResult(sig, Activity.RESULT_OK, data);
        Intent sig2 = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(101, sig2.getIntExtra("pharmacy", 0));
        shadowOf(w).receiveResult(sig2, Activity.RESULT_OK, data);
        waitFor(() -> w.isFinishing());
        Intent done = shadowOf(w).getNextStartedActivity();
        System.out.println("done " + done);
        Catcher c2 = new Catcher();
        App.event.register(c2);
        App.content.medReviewList(true);
        waitFor(() -> c2.ctx != null);
        for (MedReview r : c2.ctx.list) System.out.println(r);
    }

    private static android.view.View frag(MedicationProcessSlideActivity w, Class<?> t, int pos) {
        for (android.support.v4.app.Fragment f : w.getSupportFragmentManager().getFragments())
            if (t.isInstance(f) && (pos < 0 || f.getArguments().getInt("position") == pos)) return f.getView();
        throw new AssertionError("no " + t + pos);
    }
    private static android.view.View currentPage(MedicationProcessSlideActivity w) {
        android.support.v4.view.ViewPager p = (android.support.v4.view.ViewPager) w.findViewById(R.id.pager);
        int cur = p.getCurrentItem();
        for (int i = 0; i < p.getChildCount(); i++) {
            android.view.View ch = p.getChildAt(i);
            if (ch.getLeft() - p.getScrollX() == 0) return ch;
        }
        throw new AssertionError("no page " + cur);
    }

    @Test
    public void doctorList() {
        signIn(LoginCredentials.DOCTOR);
        PatientMedReviewListActivity a = start(PatientMedReviewListActivity.class, new Intent("from_push"));
        ListView lv = (ListView) a.findViewById(R.id.list_content);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        System.out.println("rows " + lv.getAdapter().getCount());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println(lv.getAdapter().getItem(i));
        shadowOf(lv).performItemClick(1);
        Intent in = shadowOf(a).getNextStartedActivity();
        System.out.println(in + " view_mode=" + in.getBooleanExtra("view_mode", true));
        Intent d = new Intent(); d.putExtra("item", ((Object) null) == null ? c() : null);
    }
    private static MedReview.Item c() { return null; }
}
