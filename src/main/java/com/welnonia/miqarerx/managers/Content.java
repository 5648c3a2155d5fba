/*
 * Keeps the app's server data in step with a local cache and hands results to screens through the
 * event bus. Public methods call App.api, passing this object and a callback. On success the
 * callback updates an in-memory cache, persists it through App.storage and posts a result or event
 * on App.event. Failures are posted as events too. List-style getters return whatever is cached at
 * once, and start a reload only when it is stale, so fresh data always arrives later as an event.
 * The caches exist only between onStartup and onShutdown.
 */
package com.welnonia.miqarerx.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.events.DeliveryOrderBarcodeAddedEvent;
import com.welnonia.miqarerx.events.DeliveryOrderBarcodeDeletedEvent;
import com.welnonia.miqarerx.events.DeliveryOrderCompletedEvent;
import com.welnonia.miqarerx.events.DiagnoseNoteSavedEvent;
import com.welnonia.miqarerx.events.DiagnoseSavedEvent;
import com.welnonia.miqarerx.events.DrugSearchCompleteEvent;
import com.welnonia.miqarerx.events.FacilitiesHistoryLoadEvent;
import com.welnonia.miqarerx.events.FacilitiesSearchCompleteEvent;
import com.welnonia.miqarerx.events.FacilityCreatedEvent;
import com.welnonia.miqarerx.events.FacilityEditedEvent;
import com.welnonia.miqarerx.events.GetPatientNotificationEvent;
import com.welnonia.miqarerx.events.MedReviewItemSavedEvent;
import com.welnonia.miqarerx.events.MedReviewStatusChangedEvent;
import com.welnonia.miqarerx.events.OrderCreatedEvent;
import com.welnonia.miqarerx.events.OrderItemCreatedEvent;
import com.welnonia.miqarerx.events.OrderItemDeleteEvent;
import com.welnonia.miqarerx.events.OrderItemEditedEvent;
import com.welnonia.miqarerx.events.OrderModifiedEvent;
import com.welnonia.miqarerx.events.OrderSentToPharmacyEvent;
import com.welnonia.miqarerx.events.PatientAllergyAddedEvent;
import com.welnonia.miqarerx.events.PatientCreatedEvent;
import com.welnonia.miqarerx.events.PatientEditedEvent;
import com.welnonia.miqarerx.events.PatientHistoryLoadEvent;
import com.welnonia.miqarerx.events.PatientNoteCreatedEvent;
import com.welnonia.miqarerx.events.PatientNoteEditedEvent;
import com.welnonia.miqarerx.events.PatientSearchCompleteEvent;
import com.welnonia.miqarerx.events.PharmacySearchCompleteEvent;
import com.welnonia.miqarerx.events.PharmacySearchNearToLocationCompeteEvent;
import com.welnonia.miqarerx.events.PharmacySearchNearToPatientCompeteEvent;
import com.welnonia.miqarerx.events.ResetPasswordCompleteEvent;
import com.welnonia.miqarerx.events.SignOutCompleteEvent;
import com.welnonia.miqarerx.events.SignUpCallConfirmedEvent;
import com.welnonia.miqarerx.events.SignUpCallPreparedEvent;
import com.welnonia.miqarerx.events.SignUpEmailConfirmedEvent;
import com.welnonia.miqarerx.events.SignUpSuccessEvent;
import com.welnonia.miqarerx.models.Address;
import com.welnonia.miqarerx.models.Allergy;
import com.welnonia.miqarerx.models.Barcode;
import com.welnonia.miqarerx.models.DeliveryOrder;
import com.welnonia.miqarerx.models.DeliveryOrdersContext;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.DoctorApproveReviewModel;
import com.welnonia.miqarerx.models.DoctorModel;
import com.welnonia.miqarerx.models.DoctorReviewProcessModel;
import com.welnonia.miqarerx.models.Drug;
import com.welnonia.miqarerx.models.DrugHomeContext;
import com.welnonia.miqarerx.models.Facility;
import com.welnonia.miqarerx.models.Formulary;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.MedReviewContext;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.OrderWrapperRequest;
import com.welnonia.miqarerx.models.OrdersContext;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Person;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.models.ReviewProcessModel;
import com.welnonia.miqarerx.models.Session;
import com.welnonia.miqarerx.models.SignUp2Rq;
import com.welnonia.miqarerx.models.SignUpCallPrepareRs;
import com.welnonia.miqarerx.models.SignUpEmailRs;
import com.welnonia.miqarerx.models.SignUpFinalRs;
import com.welnonia.miqarerx.models.SignUpSession;
import com.welnonia.miqarerx.modules.patient.model.PatientNotification;
import com.welnonia.miqarerx.modules.patient.model.Vital;
import com.welnonia.miqarerx.modules.patient.model.VitalToSend;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every API call gets this object as its Api.SKeep. Through it the API layer reads and replaces
 * the session with getSession and setSession, and reports transport failures through onF.
 */
@SuppressWarnings({"unused", "RedundantThrows"})

public class Content extends App.Manager implements Api.SKeep {

    /* STORAGE */

    private static final long CACHE_HISTORY = TimeUnit.MINUTES.toMillis(10);
    // This age limit applies to each detailed patient entry on its own, by the time stamped with
    // setWhen, not to the timestamp of the list as a whole.
    private static final long CACHE_PATIENT_DETAILED = TimeUnit.MINUTES.toMillis(5);
    // Applies to single detailed drug entries held in the drug home's history list.
    private static final long CACHE_DRUG_DETAILED = TimeUnit.HOURS.toMillis(10);
    // Shared by the orders, delivery orders, facilities and med review caches. The patient history
    // and the drug home use CACHE_HISTORY instead.
    private static final long CACHE_LIST = TimeUnit.HOURS.toMillis(1);
    // Compared against the last-modified time of a signature image file on disk, so a saved
    // signature is reused for up to two days.
    private static final long CACHE_SIGN = TimeUnit.DAYS.toMillis(2);

    // Base for cached values that carry a load time in epoch milliseconds. A value of 0 means
    // never loaded or invalidated. Since the current time is far larger than any of the limits
    // above, 0 always reads as expired.
    public abstract static class TimedContent implements Parcelable {

        // Attributes

        protected long at;

        // Setup

        public TimedContent() {at = 0;}

        /**
         * The timestamp is the first item in the parcel. Subclass constructors must call this
         * before reading their own data so the read order matches writeToParcel.
         */
        protected TimedContent(Parcel input) {at = input.readLong();}

        // Change

        protected void setAtNow() {at = System.currentTimeMillis();}

        /**
         * Expired only when strictly more than t has passed. For example, with t of 10 minutes and
         * at set at 10:00:00.000, a check at exactly 10:10:00.000 gives 600000 > 600000, which is
         * false, so the value is still fresh; one millisecond later it is expired.
         */
        public boolean expired(long t) {
            return System.currentTimeMillis() - at > t;
        }

        /**
         * Only the timestamp is reset, and the data stays. Getters keep returning the stale data
         * while the next expired check forces a reload.
         */
        public void invalidate() { at = 0; }


        // Parcelable

        @Override
        public int describeContents() {return 0;}

        @Override
        public void writeToParcel(Parcel output, int flags) {
            // Subclasses append their own data after this long, so the layout is always the
            // timestamp followed by the payload.
            output.writeLong(at);
        }

    }

    // A cached list with one timestamp for the whole list. Only set refreshes the timestamp; add
    // and remove change the contents without touching it.
    public static class TimedList<T extends Parcelable> extends TimedContent {

        // Attributes

        public final ArrayList<T> list = new ArrayList<>();
        /**
         * An unmodifiable view over list, not a copy. It is what getters and load events hand out,
         * so readers see later changes but cannot change the cache themselves.
         */
        public final List<T> readOnly = Collections.unmodifiableList(list);

        // Setup

        public TimedList() {}

        private TimedList(Parcel input) {
            super(input);
            // Elements are read with the models' class loader so parcelable model types can be
            // rebuilt.
            input.readList(list, Model.CLASS_LOADER);
        }

        // Change

        public void set(List<T> list) {
            // The contents are fully replaced before the time is stamped, so an empty argument
            // leaves an empty list, which then counts as expired anyway.
            this.list.clear();
            this.list.addAll(list);
            setAtNow();
        }

        /**
         * The timestamp is left as it is, so adding entries does not extend the list's life.
         */
        public void add(T t) {
            list.add(t);
        }

        public void remove(T t) {
            // The entry is removed by equals, and only the first match goes.
            list.remove(t);
        }


        // Expiration

        @Override
        public boolean expired(long t) {
            // An empty list always counts as expired. If the server returns no items, every later
            // getter call asks it again.
            return list.isEmpty() || super.expired(t);
        }


        // Parcelable

        public void writeToParcel(Parcel output, int flags) {
            super.writeToParcel(output, flags);
            output.writeList(list);
        }

        /**
         * Used by the Parcel machinery when a stored list is read back; the element type is not
         * checked at this point.
         */
        public static final Parcelable.Creator<TimedList> CREATOR = new Parcelable.Creator<TimedList>() {

            @Override
            public TimedList createFromParcel(Parcel input) {return new TimedList(input);}

            @Override
            public TimedList[] newArray(int size) {return new TimedList[size];}

        };

    }

    // Holds a single cached value, with the same timestamp rules as TimedList. A null object
    // always reads as expired.
    public static class TimedObject<T extends Parcelable> extends TimedContent {

        // Attributes

        public T object;

        // Setup

        private TimedObject(Parcel input) {
            super(input);
            // Read after the timestamp, matching the order in writeToParcel, using the models'
            // class loader.
            object = input.readParcelable(Model.CLASS_LOADER);
        }

        public TimedObject() {object = null;}

        /**
         * This is the only place the object's timestamp is refreshed. Setting null also stamps the
         * time, but expired still reports true because the object is null.
         */
        public void set(T object) {
            this.object = object;
            setAtNow();
        }


        // Expiration

        @Override
        public boolean expired(long t) {
            // A null object is expired whatever its age. This is why getters such as drugHome may
            // return null before the first load finishes.
            return object == null || super.expired(t);
        }


        // Parcelable

        public void writeToParcel(Parcel output, int flags) {
            super.writeToParcel(output, flags);
            // Written with flags 0, after the timestamp.
            output.writeParcelable(object, 0);
        }

        public static final Parcelable.Creator<TimedObject> CREATOR = new Parcelable.Creator<TimedObject>() {

            @Override
            public TimedObject createFromParcel(Parcel input) {return new TimedObject(input);}

            @Override
            public TimedObject[] newArray(int size) {return new TimedObject[size];}

        };

    }



    /* API PROXY */

    public abstract class ECall<R> implements Api.SCall<R> {

        /**
         * Every server-side error of an ECall goes through the shared proxy onto the event bus, so
         * subclasses only implement the success handler onS.
         */
        @Override
        public void onE(Api.Re e) {
            reProxy.onE(e);
        }

    }

    // One static error handler shared by all ECalls, raw downloads and the direct address
    // searches. It posts the Api.Re object itself, so screens subscribe to that type to show
    // errors.
    private static final Api.ReCall reProxy = new Api.ReCall() {

        @Override
        public void onE(Api.Re e) {
            App.event.post(e);
        }

    };


    /* SETUP */

    private Context context;

    // The current login session. It is null when nobody is signed in; isSignedIn also checks
    // session.isValid.
    private Session session;
    // Each cache below is loaded from storage at startup and saved back to storage after every
    // change, so the saved copy follows the in-memory one.
    private TimedList<Patient> patients;
    private TimedList<Patient.Detailed> patientsDetailed;
    private TimedObject<OrdersContext> ordersContext;
    private TimedObject<DrugHomeContext> drugs;
    private TimedList<Pharmacy> pharmacies;
    private TimedObject<DeliveryOrdersContext> deliveryOrdersContext;
    private TimedList<Facility> facilities;
    private TimedObject<MedReviewContext> medReviews;

    @Override
    protected void onStartup(Context context) {
        // All caches are replaced with their stored copies here, so any method that touches a
        // cache depends on this having run first.
        session = App.storage.loadSession();
        patients = App.storage.loadPatients();
        patientsDetailed = App.storage.loadPatientDetailed();
        ordersContext = App.storage.loadOrders();
        drugs = App.storage.loadDrugs();
        pharmacies = App.storage.loadPharmacies();
        deliveryOrdersContext = App.storage.loadDeliveryOrders();
        facilities = App.storage.loadFacilities();
        medReviews = App.storage.loadMedReviews();

        this.context = context;
    }

    @Override
    protected void onShutdown(Context context) {
        // Drops every reference, including the context that getSession and postSignOut use.
        session = null;
        patients = null;
        patientsDetailed = null;
        ordersContext = null;
        drugs = null;
        pharmacies = null;
        deliveryOrdersContext = null;
        facilities = null;
        medReviews = null;

        this.context = null;
    }




    /* AUTHORIZATION */

    public boolean isSignedIn() {return session != null && session.isValid();}

    // The login is attached to the returned session before it is saved, so the stored session
    // keeps the name it was opened with. The session object itself is then posted as the event.
    public void signIn(final String login, String password) {
        App.api.signIn(login, password, this, new ECall<Session>() {

            @Override
            public void onS(Api.Rs<Session> rs) {
                session = rs.result;
                session.setLogin(login);
                App.storage.saveSession(session);

                App.event.post(rs.result);
            }

        });
    }

    // Sign-up is split over several server steps. This first one posts the SignUpSession that the
    // later steps take as their argument.
    public void signUp1(Person sign) {
        App.api.signUp1(sign, this, new ECall<SignUpSession>() {

            @Override
            public void onS(Api.Rs<SignUpSession> rs) {
                App.event.post(rs.result);
            }

        });
    }

    public void signUpEmail(String code) {
        App.api.signUpEmail(code, this, new ECall<SignUpEmailRs>() {

            @Override
            public void onS(Api.Rs<SignUpEmailRs> rs) {
                App.event.post(new SignUpEmailConfirmedEvent(rs.result));
            }

        });
    }

    public void signUpStatus(SignUpSession sign) {
        App.api.signStatusCheck(sign, this, new ECall<Person.Status>() {

            @Override
            public void onS(Api.Rs<Person.Status> rs) {
                App.event.post(rs.result);
            }

        });
    }

    // Unlike most methods here, this returns the API's list directly instead of posting an event.
    // Errors still go through reProxy.
    public List<Address> signUpAddressSearch(String keyWord, SignUpSession sign) {
        return App.api.signAddress(keyWord, sign, this, reProxy);
    }

    // Posts the same PharmacySearchCompleteEvent type as other pharmacy searches would, wrapping
    // the server's list.
    public void signUpPharmacy(String keyWord, SignUpSession sign) {
        App.api.signUpPharmacy(keyWord, sign, this, new ECall<ArrayList<Pharmacy>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Pharmacy>> rs) {
                App.event.post(new PharmacySearchCompleteEvent(rs.result));
            }

        });
    }

    public void signUpCallPrepare(SignUpSession sign) {
        App.api.signUpCallPrepare(sign, this, new ECall<SignUpCallPrepareRs>() {

            @Override
            public void onS(Api.Rs<SignUpCallPrepareRs> rs) {
                App.event.post(new SignUpCallPreparedEvent(rs.result));
            }

        });
    }

    public void signUpCallConfirm(SignUpSession sign) {
        App.api.signUpCallConfirm(sign, this, new ECall<SignUpCallPrepareRs>() {

            @Override
            public void onS(Api.Rs<SignUpCallPrepareRs> rs) {
                // The response body is not used; a shared event instance signals success.
                App.event.post(SignUpCallConfirmedEvent.instance);
            }

        });
    }

    public void signUp2(SignUp2Rq docs, SignUpSession sign) {
        App.api.signUp2(docs, sign, this, new ECall<SignUpFinalRs>() {

            @Override
            public void onS(Api.Rs<SignUpFinalRs> rs) {
                App.event.post(new SignUpSuccessEvent(rs.result));
            }

        });
    }

    public void resetPasswordStart(String email) {
        // Raw ECall: the response body is ignored, and success posts the shared reset event, the
        // same as resetPasswordFinish, so one subscriber covers both steps.
        App.api.resetPasswordStart(email, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(ResetPasswordCompleteEvent.instance);
            }

        });
    }

    public void resetPasswordFinish(String securityCode, String password) {
        App.api.resetPasswordFinish(securityCode, password, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(ResetPasswordCompleteEvent.instance);
            }

        });
    }

    // Uses a plain Retrofit callback instead of an ECall. Failures are routed through
    // Api.processRetrofitError with this object and reProxy, and success posts the response's
    // toString text as a String event.
    public void approveDoctorReview(String id, String status, DoctorApproveReviewModel doctorApproveReviewModel) {
        App.api.approveDoctorReview(id, status, doctorApproveReviewModel,
                new Callback<Api.Rs<String>>() {
                    @Override
                    public void success(Api.Rs<String> stringRs, Response response) {
                        App.event.post(stringRs.toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Api.processRetrofitError(error, Content.this, reProxy);
                    }
                });
    }

    // Same callback shape as approveDoctorReview: a String event on success, and errors through
    // Api.processRetrofitError.
    public void sendDoctorMedReview(String id, String status, DoctorReviewProcessModel doctorReviewProcessModel) {
        App.api.sendDoctorMedReview(id, status, doctorReviewProcessModel,
                new Callback<Api.Rs<String>>() {
                    @Override
                    public void success(Api.Rs<String> stringRs, Response response) {
                        App.event.post(stringRs.toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Api.processRetrofitError(error, Content.this, reProxy);
                    }
                });
    }

    // Unlike the two calls above, this posts the Api.Rs object itself rather than its text, so
    // subscribers listen for a different type.
    public void sendReview(String status, ReviewProcessModel reviewProcessModel) {
        App.api.sendMedReview(status, reviewProcessModel, new Callback<Api.Rs<String>>() {
            @Override
            public void success(Api.Rs<String> stringRs, Response response) {
                App.event.post(stringRs);
            }

            @Override
            public void failure(RetrofitError error) {
                Api.processRetrofitError(error, Content.this, reProxy);
            }
        });
    }

    // Local data is cleared only after the server confirms. On failure the error is posted and the
    // local session stays.
    public void signOut() {
        App.api.signOut(this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                postSignOut();
            }

        });
    }

    // Public so sign-out can also be finished without the server call. The token is unregistered
    // first, while the context is still set; then storage is cleared and the completion event is
    // posted.
    public void postSignOut() {
        Gcm.unregisterToken(context);

        App.storage.clear();
        App.event.post(SignOutCompleteEvent.instance);
    }

    // Package-private and fire-and-forget: nothing is posted on success, but errors still reach
    // the bus through ECall.
    void signDevice(String gcmToken) {
        App.api.signDevice(gcmToken, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {}

        });
    }


    /* PATIENTS */

    public List<Patient> patientHistory(boolean reload) {
        // Returns the cached read-only list at once, possibly empty. When reload is set or the
        // list is older than 10 minutes or empty, a fetch starts, and the fresh list arrives later
        // in a PatientHistoryLoadEvent.
        if(reload || patients.expired(CACHE_HISTORY)) {
            App.api.patientsHistory(this, new ECall<Api.PatientList>() {

                @Override
                public void onS(Api.Rs<Api.PatientList> rs) {
                    // set stamps the time, and saving right after keeps the stored copy's
                    // timestamp in step.
                    patients.set(rs.result.patients);
                    App.storage.savePatients(patients);

                    App.event.post(new PatientHistoryLoadEvent(patients.readOnly));
                }

            });
        }
        return patients.readOnly;
    }

    public void patientSearch(String keyWord) {
        // Search results are not cached; each call asks the server.
        App.api.patientSearch(keyWord, this, new ECall<Api.PatientList>() {

            @Override
            public void onS(Api.Rs<Api.PatientList> rs) {
                App.event.post(new PatientSearchCompleteEvent(rs.result.patients));
            }

        });
    }

    public void patientCreate(final Patient.Detailed patient) {
        App.api.patientCreate(patient, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                // Instead of inserting the new patient locally, the history is marked stale and
                // saved that way, so the next patientHistory call refetches from the server.
                patients.invalidate();
                App.storage.savePatients(patients);

                App.event.post(new PatientCreatedEvent());
            }

        });
    }

    public void patientEdit(final int patientId, final Patient.Detailed patient) {
        App.api.patientEdit(patientId, patient, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                patients.invalidate();
                // The edited patient's detailed entry is also dropped, so the next patientDetailed
                // call for that id fetches it instead of serving the old copy.
                Model.deleteById(patientId, patientsDetailed.list);

                App.storage.savePatients(patients);
                App.storage.savePatientDetailed(patientsDetailed);

                App.event.post(new PatientEditedEvent());
            }

        });
    }

    public void patientNoteCreate(int patientId, String content) {
        // Notes are not cached, so nothing needs invalidating here.
        App.api.patientNoteCreate(patientId, content, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(new PatientNoteCreatedEvent());
            }

        });
    }

    public void patientNoteEdit(final Patient.Note patientNote) {
        App.api.patientNoteEdit(patientNote, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(new PatientNoteEditedEvent());
            }

        });
    }



    // Serves from cache when possible; see the two-argument form.
    public void patientDetailed(final int patientId) {
        patientDetailed(patientId, false);
    }

    public void patientDetailed(final int patientId, boolean reload) {
        // Looks up the entry for this id with its own age. When it is used, the event is posted
        // before this method returns. For example, an entry loaded 3 minutes ago is posted from
        // cache; one loaded 6 minutes ago, past the 5-minute limit, is fetched again.
        final Patient.Detailed cached = Model.findById(patientId, patientsDetailed.list);

        if(!reload && cached != null && !cached.expired(CACHE_PATIENT_DETAILED)) {
            App.event.post(cached);
        } else {
            App.api.patientDetailed(patientId, this, new ECall<Patient.Detailed>() {

                @Override
                public void onS(Api.Rs<Patient.Detailed> rs) {
                    Patient.Detailed p = rs.result;
                    // Stamps the entry's own load time, which later expired checks compare against
                    // CACHE_PATIENT_DETAILED.
                    p.setWhen(System.currentTimeMillis());

                    if (cached != null) {
                        // Removes the exact instance found earlier so one entry per patient is
                        // kept. The list's own timestamp is not changed by remove or add.
                        patientsDetailed.remove(cached);
                    }
                    patientsDetailed.add(p);

                    App.storage.savePatientDetailed(patientsDetailed);

                    App.event.post(p);
                }

            });
        }
    }

    public void patientDetailedUnsecured(int patientId) {
        // Always fetches, whatever the cache holds, but stores the result in the same detailed
        // cache.
        App.api.patientDetailedUnsecured(patientId, this, new ECall<Patient.Detailed>() {
            @Override
            public void onS(Api.Rs<Patient.Detailed> rs) {
                Patient.Detailed p = rs.result;
                p.setWhen(System.currentTimeMillis());
                // An older entry for the same patient is replaced, so one record per id is kept.
                Model.deleteById(p.getId(), patientsDetailed.list);
                patientsDetailed.add(p);

                App.storage.savePatientDetailed(patientsDetailed);

                App.event.post(p);
            }
        });
    }

    public void getPatientOwnData() {
        App.api.getPatientOwnData(this, new ECall<Patient.Detailed>() {
            @Override
            public void onS(Api.Rs<Patient.Detailed> rs) {
                Patient.Detailed p = rs.result;
                p.setWhen(System.currentTimeMillis());
                // As with the unsecured load, this replaces the patient's older entry, and the
                // list's own timestamp is left unchanged.
                Model.deleteById(p.getId(), patientsDetailed.list);
                patientsDetailed.add(p);

                App.storage.savePatientDetailed(patientsDetailed);

                App.event.post(p);
            }
        });
    }

    // Notifications are passed on in an event and not cached.
    public void getPatientNotifications() {
        App.api.getPatientNotifications(this, new ECall<ArrayList<PatientNotification>>() {
            @Override
            public void onS(Api.Rs<ArrayList<PatientNotification>> rs) {
                App.event.post(new GetPatientNotificationEvent(rs.result));
            }
        });
    }

    // Posts the raw Api.Rs as the event, not a typed result.
    public void addPatientVital(int patientId, VitalToSend vital) {
        App.api.addPatientVital(patientId, vital, this, new ECall() {
            @Override
            public void onS(Api.Rs rs) {
                App.event.post(rs);
            }
        });
    }

    public void getPatientVitals(int patientId) {
        // Posts the vitals list itself, so subscribers receive a List event.
        App.api.getPatientVitals(patientId, this, new ECall<List<Vital>>() {
            @Override
            public void onS(Api.Rs<List<Vital>> rs) {
                App.event.post(rs.result);
            }
        });
    }


    /* DRUGS */

    private final ECall<DrugHomeContext> drugHomeCall = new ECall<DrugHomeContext>() {

        // Shared success handler for loading the drug home and for adding or removing favourites.
        // Each response replaces the whole cached drug home.
        @Override
        public void onS(Api.Rs<DrugHomeContext> rs) {

            // Formularies are sorted by their natural order before caching, so the stored and
            // posted copies share that order.
            Collections.sort(rs.result.formularies);

            // Favourites are tagged with the fixed favourites formulary id so they can be grouped
            // under that entry.
            for (Drug drug : rs.result.favourites) {
                drug.formularyId = Formulary.FAVOURITES.getId();
            }

            drugs.set(rs.result);
            App.storage.saveDrugs(drugs);

            App.event.post(rs.result);
        }

    };

    // Uses the 10-minute history limit. May return null when nothing has been loaded yet; the
    // loaded context is then posted as an event.
    public DrugHomeContext drugHome(boolean reload) {
        if(reload || drugs.expired(CACHE_HISTORY)) {
            App.api.drugHome(this, drugHomeCall);
        }
        return drugs.object;
    }

    public void drugSearch(String keyWord) {
        // Each drug search variant posts the same event type, so a screen cannot tell from the
        // event which search produced it.
        App.api.drugSearch(keyWord, this, new ECall<ArrayList<Drug>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Drug>> rs) {
                App.event.post(new DrugSearchCompleteEvent(rs.result));
            }

        });
    }

    public void drugSearch(Formulary formulary, String keyWord) {
        App.api.drugSearch(formulary, keyWord, this, new ECall<ArrayList<Drug>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Drug>> rs) {
                App.event.post(new DrugSearchCompleteEvent(rs.result));
            }

        });
    }

    public void drugFavouritesSearch(String keyWord) {
        App.api.drugFavouriteSearch(keyWord, this, new ECall<ArrayList<Drug>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Drug>> rs) {
                App.event.post(new DrugSearchCompleteEvent(rs.result));
            }

        });
    }

    public void drugFavouriteCreate(Drug drug) {
        // The server's answer is handled as a full drug home context, refreshing favourites and
        // formularies in one step.
        App.api.drugFavouritesCreate(drug.getId(), this, drugHomeCall);
    }

    public void drugFavouriteRemove(Drug drug) {
        App.api.drugFavouritesRemove(drug.getId(), this, drugHomeCall);
    }

    public void drugDetailed(final Drug drug) {
        // Needs the drug home to be loaded, since drugs.object is read here. Detailed drugs are
        // cached inside its history list by id.
        final Drug cached = Model.findById(drug.getId().intValue(), drugs.object.history);

        // Only an entry that is a Drug.Detailed and under 10 hours old is served. A plain Drug
        // with the same id in history always forces a fetch.
        if(cached != null && cached instanceof Drug.Detailed && !cached.expired(CACHE_DRUG_DETAILED)) {
            App.event.post(cached);
        } else {
            App.api.drugDetailed(drug.getId(), this, new ECall<Drug.Detailed>() {

                @Override
                public void onS(Api.Rs<Drug.Detailed> rs) {
                    Drug.Detailed d = rs.result;
                    d.setWhen(System.currentTimeMillis());

                    if (cached != null)                     {
                        // The old entry is removed by id before the new one is added, keeping one
                        // entry per drug.
                        Model.deleteById(cached.getId(), drugs.object.history);
                    }

                    // The drug home's own timestamp is left unchanged, so storing a detailed drug
                    // does not extend the home's cache life.
                    drugs.object.history.add(d);

                    App.storage.saveDrugs(drugs);

                    App.event.post(rs.result);
                }

            });
        }
    }

    /* SOME DOCTORS */

    public void getDoctors() {
        // Doctors are not cached; the list is posted as it arrives.
        App.api.getDoctors(this, new ECall<List<DoctorModel>>() {

            @Override
            public void onS(Api.Rs<List<DoctorModel>> r) {
                App.event.post(r.result);

            }
        });

    }


    /* ORDERS */

    public OrdersContext orderList(boolean refresh) {
        // Returns the cached context, or null before the first load. A fetch runs on refresh, or
        // when the context is null or older than one hour.
        if(refresh || ordersContext.expired(CACHE_LIST)) {
            App.api.orderList(this, new ECall<OrdersContext>() {

                @Override
                public void onS(Api.Rs<OrdersContext> rs) {
                    ordersContext.set(rs.result);
                    App.storage.saveOrders(ordersContext);

                    App.event.post(rs.result);
                }

            });
        }
        return ordersContext.object;
    }

    public void orderCreate(final int patientId, OrderWrapperRequest item) {
        App.api.orderCreate(patientId, item, this, new ECall<Order>() {

            @Override
            public void onS(Api.Rs<Order> rs) {
                // The patient's detailed entry is dropped so the new order shows the next time
                // that patient is loaded.
                Model.deleteById(patientId, patientsDetailed.list);
                App.storage.savePatientDetailed(patientsDetailed);

                App.event.post(new OrderCreatedEvent(rs.result));
            }

        });
    }

    public void orderItemCreate(int orderId, Order.Item item) {
        App.api.orderItemCreate(orderId, item, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(new OrderItemCreatedEvent());
            }

        });
    }

    public void orderItemEdit(int itemId, Order.Item item) {
        App.api.orderItemEdit(itemId, item, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(new OrderItemEditedEvent());
            }

        });
    }

    public void orderItemDelete(int itemId) {
        App.api.orderItemDelete(itemId, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(new OrderItemDeleteEvent());
            }

        });
    }

    public void orderDetailed(final int orderId) {
        orderDetailed(orderId, false);
    }

    public void orderDetailed(final int orderId, boolean refresh) {
            // This goes straight to the server and the cache is not used.
            App.api.orderDetailed(orderId, this, new ECall<Order.Detailed>() {

                @Override
                public void onS(Api.Rs<Order.Detailed> rs) {
                    App.event.post(rs.result);
                }

            });
    }


    /* ORDERS: PHARMACIES */

    public void pharmacyList() {
        // Pharmacy lists are posted directly and not stored in the pharmacies cache.
        App.api.pharmacyList(this, new ECall<ArrayList<Pharmacy>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Pharmacy>> rs) {
                App.event.post(rs.result);
            }

        });
    }

    public void pharmacyNearTo(String keyWord, int id) {
        App.api.pharmacyNearTo(keyWord, id, this, new ECall<ArrayList<Pharmacy>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Pharmacy>> rs) {
                App.event.post(new PharmacySearchNearToPatientCompeteEvent(rs.result));
            }

        });
    }

    public void pharmacyNearTo(String keyWord, Location location) {
        App.api.pharmacyNearTo(keyWord, location, this, new ECall<ArrayList<Pharmacy>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Pharmacy>> rs) {
                App.event.post(new PharmacySearchNearToLocationCompeteEvent(rs.result));
            }

        });
    }

    // The preferred channel is sent as the enum constant's name. On success the cached pharmacies
    // are marked stale and saved.
    public void orderSendToPharmacy(int id, Order.PreferredVia preferredVia, int pharmacyId, byte[] signature) {
        App.api.orderSendToPharmacy(id, preferredVia.name(), pharmacyId, signature, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                pharmacies.invalidate();
                App.storage.savePharmacies(pharmacies);

                App.event.post(new OrderSentToPharmacyEvent());
            }

        });
    }

    // Shared by every action that changes an order's state. Both order lists are marked stale,
    // because one change can affect either view, and a single OrderModifiedEvent tells screens to
    // reload.
    private final ECall<Object> orderDoneCall = new ECall<Object>() {

        @Override
        public void onS(Api.Rs rs) {
            ordersContext.invalidate();
            deliveryOrdersContext.invalidate();

            App.storage.saveOrders(ordersContext);
            App.storage.saveDeliveryOrders(deliveryOrdersContext);

            App.event.post(new OrderModifiedEvent());
        }

    };

    public void orderConfirmPickup(int orderId) {
        App.api.orderConfirmPickupPharmacy(orderId, this, orderDoneCall);
    }

    public void orderConfirmDelivery(int id, long timeFrom, long timeTo) {
        App.api.orderConfirmDeliveryByPharmacy(id, timeFrom, timeTo, this, orderDoneCall);
    }

    public void orderSignCreate(int id, Order.PreferredVia preferredVia, SignatureType type, byte[] signature) {
        // Both enums are sent by constant name, so renaming a constant changes what the server
        // receives.
        App.api.orderSignCreate(id, preferredVia.name(), type.name(), signature, this, orderDoneCall);
    }

    public void deliverySignCreate(int id, SignatureType type, byte[] signature) {
        App.api.deliveryOrderSignCreate(id, type.name(), signature, this, orderDoneCall);

    }

    // The file name comes from the order id and type; for example, id 42 with recipient gives
    // order.42.recipient.png. A file younger than two days is decoded and returned at once.
    // Otherwise null is returned and the bitmap is downloaded and posted later as an event.
    public Bitmap signDownload(int id, SignatureType type) {
        final String fileName = "order." + id + "." + type.name() + ".png";

        FileInputStream file = App.storage.getFileInput(fileName);
        // Age is measured from the file's last-modified time, so a file written by an earlier
        // download counts from when it was saved.
        if(file != null && System.currentTimeMillis() - App.storage.getFile(fileName).lastModified() < CACHE_SIGN) {
            return decode(file);
        } else {
            // The stale file's stream is closed before the download writes over it.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {}
            }
            Api.RawCall rc = new Api.RawCall() {

                @Override
                public void onS(Response rs) {
                    bitmapDownloaded(rs, fileName);
                }

                @Override
                public void onE(Api.Re e) {
                    reProxy.onE(e);
                }

            };

            // Doctor signatures come from the order endpoint; delivery and recipient signatures
            // come from the delivery order endpoint.
            if(type == SignatureType.doctor) {
                App.api.orderSignDownload(id, type.name(), this, rc);
            } else {
                App.api.deliveryOrderSignDownload(id, type.name(), this, rc);
            }
            return null;
        }
    }

    // The stream is always closed, even if decoding throws. BitmapFactory returns null for data it
    // cannot decode, and that null is passed on.
    private static Bitmap decode(FileInputStream file) {
        try {
            return BitmapFactory.decodeStream(file);
        } finally {
            try {
                file.close();
            } catch (IOException ignore) {}
        }
    }

    // Copies the response body to the cache file in 9000-byte chunks, then decodes the saved file
    // and posts the bitmap. An I/O failure is rethrown unchecked instead of being posted as an
    // error event.
    private static void bitmapDownloaded(Response rs, String fileName) {
        try (InputStream input = rs.getBody().in(); FileOutputStream output = App.storage.getFileOutput(fileName)) {
            byte[] chunk = new byte[9000];
            while(true) {
                int c = input.read(chunk);
                if(c == -1) {
                    break;
                } else {
                    output.write(chunk, 0, c);
                }
            }
            output.flush();
            // Closed before decoding so every byte is on disk when the file is reopened. The later
            // automatic close from try-with-resources has no further effect.
            output.close();

            // The posted Bitmap may be null if the saved bytes do not decode.
            App.event.post(decode(App.storage.getFileInput(fileName)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // The constant names double as API values and as parts of signature file names; title is the
    // label shown for each kind.
    public enum SignatureType {
        doctor("Your signature"),
        delivery("Your signature"),
        recipient("Customer signature");

        public final String title;

        SignatureType(String title) {
            this.title = title;
        }

    }


    /* ORDERS: FOR DELIVERY */

    public DeliveryOrdersContext deliveryOrdersList(boolean refresh) {
        // Same pattern as orderList: returns cached data, possibly null, and refetches when
        // forced, when nothing is cached, or when the data is older than one hour.
        if(refresh || deliveryOrdersContext.expired(CACHE_LIST)) {
            App.api.deliveryOrdersList(this, new ECall<DeliveryOrdersContext>() {

                @Override
                public void onS(Api.Rs<DeliveryOrdersContext> rs) {
                    deliveryOrdersContext.set(rs.result);
                    App.storage.saveDeliveryOrders(deliveryOrdersContext);

                    App.event.post(rs.result);
                }

            });
        }
        return deliveryOrdersContext.object;
    }

    public void deliveryOrderDetailed(int orderId) {
        App.api.deliveryOrderDetailed(orderId, this, new ECall<DeliveryOrder.Detailed>() {

            @Override
            public void onS(Api.Rs<DeliveryOrder.Detailed> rs) {
                App.event.post(rs.result);
            }

        });
    }

    public void deliveryOrderAcceptByDelivery(int id) {
        // Accepting or editing reuses orderDoneCall, so both order lists are marked stale.
        App.api.deliveryOrderAcceptByDelivery(id, this, orderDoneCall);
    }

    public void deliveryOrderEdit(int id, String note) {
        App.api.deliveryOrderEdit(id, note, this, orderDoneCall);
    }

    public void deliveryOrderDoneByDelivery(int id) {
        // Completion posts its own event, and drops the delivery list's cache so the list shows
        // the new status.
        App.api.deliveryOrderDoneByDelivery(id, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                deliveryOrdersContext.invalidate();
                App.storage.saveDeliveryOrders(deliveryOrdersContext);
                App.event.post(new DeliveryOrderCompletedEvent());
            }

        });
    }

    public void deliveryOrderBarcodeAdd(int id, Barcode barcode) {
        // Barcode changes post their own events and leave the cached lists as they are.
        App.api.deliveryOrderBarcodeAdd(id, barcode, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(new DeliveryOrderBarcodeAddedEvent());
            }

        });
    }

    public void deliveryOrderBarcodeDelete(int id) {
        App.api.deliveryOrderBarcodeDelete(id, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(new DeliveryOrderBarcodeDeletedEvent());
            }

        });
    }


    /* FACILITIES */

    public List<Facility> facilitiesHistory(boolean refresh) {
        // Returns the cached read-only list. A fetch runs when refresh is set or the list is empty
        // or older than one hour, and the result arrives in a FacilitiesHistoryLoadEvent.
        if(refresh || facilities.expired(CACHE_LIST)) {
            App.api.facilityHistory(this, new ECall<ArrayList<Facility>>() {

                @Override
                public void onS(Api.Rs<ArrayList<Facility>> rs) {
                    facilities.set(rs.result);
                    App.storage.saveFacilities(facilities);

                    App.event.post(new FacilitiesHistoryLoadEvent(facilities.readOnly));
                }

            });
        }
        return facilities.readOnly;
    }

    public void facilitiesSearch(String keyWord) {
        App.api.facilitySearch(keyWord, this, new ECall<ArrayList<Facility>>() {

            @Override
            public void onS(Api.Rs<ArrayList<Facility>> rs) {
                App.event.post(new FacilitiesSearchCompleteEvent(rs.result));
            }

        });
    }

    public void facilityCreate(Facility facility) {
        App.api.facilityCreate(facility, this, new ECall<Object>() {

            @Override
            public void onS(Api.Rs<Object> rs) {
                // The list is marked stale rather than edited, so the next facilitiesHistory call
                // reloads it with the new entry.
                facilities.invalidate();
                App.storage.saveFacilities(facilities);

                App.event.post(new FacilityCreatedEvent());
            }

        });
    }

    public void facilityEdit(Facility facility) {
        App.api.facilityEdit(facility, this, new ECall<Object>() {

            @Override
            public void onS(Api.Rs<Object> rs) {
                facilities.invalidate();
                App.storage.saveFacilities(facilities);

                App.event.post(new FacilityEditedEvent());
            }

        });
    }

    public List<Address> addressSearch(String keyWord) {
        // Returns the list directly, like signUpAddressSearch, with errors posted through reProxy.
        return App.api.addressSearch(keyWord, this, reProxy);
    }


    /* MED REVIEWS */

    public MedReviewContext medReviewList(boolean refresh) {
        // Returns the cached context, or null before the first load; it refetches when refresh is
        // set or the data is over an hour old.
        if(refresh || medReviews.expired(CACHE_LIST)) {
            App.api.medReviewList(this, new ECall<MedReviewContext>() {

                @Override
                public void onS(Api.Rs<MedReviewContext> rs) {
                    medReviews.set(rs.result);
                    App.storage.saveMedReviews(medReviews);

                    App.event.post(rs.result);
                }

            });
        }
        return medReviews.object;
    }

    public void medReviewStatus(final MedReview review, int id, final MedReview.Status status) {
        // The request uses the id argument, while the event reports review.getId(). The old status
        // is read from review at success time; this method does not update that object.
        App.api.medReviewStatus(id, status, this, new ECall<Object>() {

            @Override
            public void onS(Api.Rs<Object> rs) {
                medReviews.invalidate();
                App.storage.saveMedReviews(medReviews);

                App.event.post(new MedReviewStatusChangedEvent(review.getId(), review.status, status));
            }

        });
    }

    // One shared handler for editing, checking and creating review items. All three post the same
    // event instance and leave the med review cache unchanged.
    private final ECall<Object> medReviewItemSaved = new ECall<Object>() {

        @Override
        public void onS(Api.Rs<Object> rs) {
            App.event.post(MedReviewItemSavedEvent.instance);
        }

    };

    public void medReviewItemEdit(MedReview.Item item) {
        App.api.medReviewItemEdit(item, this, medReviewItemSaved);
    }

    public void medReviewItemCheck(int id) {
        // Shorthand for checking an item, with enable set to true.
        medReviewItemCheck(id, true);
    }

    public void medReviewItemCheck(int id, boolean enable) {
        App.api.medReviewItemCheck(id, enable, this, medReviewItemSaved);
    }

    public void medReviewItemCreate(int medReviewId, MedReview.Item item) {
        App.api.medReviewItemCreate(medReviewId, item, this, medReviewItemSaved);
    }


    /* DIAGNOSIS */

    public void diagnoseCreate(int patientId, Diagnose diagnose) {
        // Creating and editing a diagnosis post the same event instance.
        App.api.diagnoseCreate(patientId, diagnose, this, new ECall<Object>() {

            @Override
            public void onS(Api.Rs<Object> rs) {
                App.event.post(DiagnoseSavedEvent.instance);
            }

        });
    }

    public void patientAddAllergy(Allergy a) {
        // Adding and editing an allergy both post the added event, so one subscriber handles both
        // outcomes.
        App.api.patientAddAllergy(a, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(PatientAllergyAddedEvent.instance);
            }

        });
    }

    public void patientEditAllergy(Allergy a) {
        App.api.patientEditAllergy(a, this, new ECall() {

            @Override
            public void onS(Api.Rs rs) {
                App.event.post(PatientAllergyAddedEvent.instance);
            }

        });
    }

    public void diagnoseEdit(Diagnose diagnose) {
        App.api.diagnoseEdit(diagnose, this, new ECall<Object>() {

            @Override
            public void onS(Api.Rs<Object> rs) {
                App.event.post(DiagnoseSavedEvent.instance);
            }

        });
    }

    // Shared by note creation and editing, both posting the same event instance.
    private final ECall<Object> diagnoseNoteSaved = new ECall<Object>() {
        @Override
        public void onS(Api.Rs<Object> rs) {
            App.event.post(DiagnoseNoteSavedEvent.instance);
        }
    };

    public void diagnoseNoteCreate(int diagnoseId, String note) {
        App.api.diagnoseNoteCreate(diagnoseId, note, this, diagnoseNoteSaved);
    }

    public void diagnoseNoteEdit(int diagnoseNoteId, String note) {
        App.api.diagnoseNoteEdit(diagnoseNoteId, note, this, diagnoseNoteSaved);
    }

    /* MISC */

    @Override
    public Session getSession() {
        // Each call made while a session exists without a push token starts the registration
        // service again, until a token is set on the session.
        if(session != null && session.getGcmToken() == null) {
            context.startService(new Intent(context, Gcm.RegistrationIntentService.class));
        }

        return session;
    }

    // Needs a signed-in session, since session.access is read directly.
    public boolean iDoctor() {
        return  P.ROLE_DOCTOR == session.access.role;
    }

    public boolean iPharmacist() {
        return  P.ROLE_PHARMACIST == session.access.role;
    }

    // Replaces the session only in memory; unlike signIn, nothing is saved to storage here.
    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    // Transport failures are posted as the raw RetrofitError. Server errors travel as Api.Re
    // through reProxy, so screens subscribe to both types.
    @Override
    public void onF(RetrofitError error) {
        App.event.post(error);
    }

}
