/*
 * Wraps the app's REST backend behind Retrofit and Gson. Two service interfaces are built at
 * startup: one for sign-up, sign-in and password-reset calls without an auth header, and one whose
 * requests carry the current session token in an Authorization header. Each facade method turns
 * caller arguments into query values or request bodies and hands Retrofit a callback built by
 * wrap. That callback first reconciles the caller's session with the one held here, posts job
 * start and completion events, and sends failures through processRetrofitError to either a
 * transport failure or a server error message. The shared session field is written by trySession
 * and read by the secured interceptor, and the sign and secured fields only exist between
 * onStartup and onShutdown.
 */
package com.welnonia.miqarerx.managers;

import android.content.Context;
import android.location.Location;
import android.util.SparseArray;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.events.JobCompleteEvent;
import com.welnonia.miqarerx.events.JobStartedEvent;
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

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;
import retrofit.http.Streaming;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;

public class Api extends App.Manager {
    /**
     * Requests on this interface go through the adapter with no interceptor, so no Authorization
     * header is sent. The sign-up steps after up1 identify their flow with the session query value
     * taken from the SignUpSession result instead.
     */
    interface Sign {
        @POST("/sign/in")
        void in(@Body SignInRq rq, Callback<Rs<Session>> rsCallback);

        @POST("/sign/ch")
        void ch(@Query("email") String email, @Body Api.EmptyOutput rq, Callback<Rs> rsCallback);

        @POST("/sign/up/1")
        void up1(@Body Person rq, Callback<Rs<SignUpSession>> rsCallback);

        @GET("/sign/up/email")
        void email(@Query("session") String session, @Query("mobile") boolean mobile, Callback<Rs<SignUpEmailRs>> rsCallback);

        @GET("/sign/up/status")
        void status(@Query("session") String session, Callback<Rs<Person.Status>> rsCallback);

        /**
         * This method returns a value instead of taking a Callback, so Retrofit runs it on the
         * calling thread and throws RetrofitError on failure; signAddress runs it through
         * syncCall.
         */
        @GET("/sign/up/address")
        Rs<ArrayList<Address>> address(@Query("q") String keyword, @Query("session") String session);

        @GET("/sign/up/pharmacy")
        void pharmacy(@Query("q") String keyword, @Query("session") String session, Callback<Rs<ArrayList<Pharmacy>>> rsCallback);

        @POST("/sign/up/call")
        void callPrepare(@Query("session") String session, @Body Api.EmptyOutput rq, Callback<Rs<SignUpCallPrepareRs>> rsCallback);

        @PATCH("/sign/up/call")
        void callConfirm(@Query("session") String session, @Body Api.EmptyOutput rq, Callback<Rs> rsCallback);

        @POST("/sign/up/2")
        void up2(@Body SignUp2Rq rq, @Query("session") String session, Callback<Rs<SignUpFinalRs>> rsCallback);

        /**
         * Fetches the same kind of detailed patient record as Secured.patientDetailed, but on the
         * unauthenticated adapter and at /patientdata rather than /patient.
         */
        @GET("/patientdata")
        void patientDetailed(@Query("id") int id, Callback<Rs<Patient.Detailed>> callback);

        @PATCH("/reset_password")
        void resetPasswordStart(@Body Api.ResetPasswordStartRq rq, Callback<Rs> rsCallback);

        @PUT("/reset_password")
        void resetPasswordFinish(@Query("session") String session, @Body Api.ResetPasswordFinishRq rq, Callback<Rs> rsCallback);
    }

    /**
     * Every request here passes through the interceptor that copies session.token into the
     * Authorization header, so a session must have been set through trySession first. Several
     * methods share a path and HTTP method and differ only in query parameters or response type,
     * for example GET /patient with no query, with q, or with id.
     */
    interface Secured {
        @DELETE("/sign/out")
        void signOut(Callback<Rs> callback);

        @POST("/sign/device")
        void signDevice(@Body SignDeviceRq rq, Callback<Rs> callback);

        @GET("/doctor")
        void getDoctor(Callback<Rs<List<DoctorModel>>> callback);

        /**
         * Sends the same request as patientHistory, GET /patient with no parameters; only the type
         * the response is parsed into differs.
         */
        @GET("/patient")
        void getPatientOwnData(Callback<Rs<Patient.Detailed>> callback);

        @GET("/patient/vital")
        void getPatientVitals(@Query("patient_id") int patientId, Callback<Rs<List<Vital>>> callback);

        @GET("/notification")
        void getPatientNotification(Callback<Rs<ArrayList<PatientNotification>>> callback);

        @GET("/patient")
        void patientHistory(Callback<Rs<Api.PatientList>> callback);

        /**
         * The three med_review methods below differ by verb: POST submits a new review, PUT
         * updates one by id, PATCH approves one by id, each with a status query value and a JSON
         * body.
         */
        @POST("/patient/med_review")
        void sendMedReview(@Query("status") String status, @Body ReviewProcessModel rq, Callback<Rs<String>> callback);

        @PUT("/patient/med_review")
        void sendDoctorMedReview(@Query("id") String reviewId, @Query("status") String status, @Body DoctorReviewProcessModel rq, Callback<Rs<String>> callback);

        @PATCH("/patient/med_review")
        void approveReviewDoctor(@Query("id") String reviewId, @Query("status") String status, @Body DoctorApproveReviewModel rq, Callback<Rs<String>> callback);

        @GET("/patient")
        void patientSearch(@Query("q") String keyword, Callback<Rs<Api.PatientList>> callback);

        @POST("/patient")
        void patientCreate(@Body Patient.Detailed item, Callback<Rs> callback);

        @POST("/patient/allergy")
        void patientAllergyAdded(@Body Allergy allergy, Callback<Rs<Object>> callback);

        @PUT("/patient/allergy")
        void patientAllergyEdit(@Body Allergy allergy, Callback<Rs<Object>> callback);

        @POST("/patient/vital")
        void addPatientVital(@Query("patient_id") int patientId, @Body VitalToSend vital, Callback<Rs> callback);

        @PUT("/patient")
        void patientEdit(@Query("id") int id, @Body Patient.Detailed item, Callback<Rs> callback);

        @GET("/patient")
        void patientDetailed(@Query("id") int id, Callback<Rs<Patient.Detailed>> callback);

        @POST("/patient/note")
        void patientNoteCreate(@Query("patient_id") int id, @Body PatientNoteCreateRq rq, Callback<Rs> callback);

        @PUT("/patient/note")
        void patientNoteEdit(@Query("id") int id, @Body PatientNoteCreateRq rq, Callback<Rs> callback);

        /* Diagnose */

        @POST("/patient/diagnosis")
        void diagnoseCreate(@Query("patient_id") int id, @Body Diagnose rq, Callback<Rs<Object>> callback);

        @PUT("/patient/diagnosis")
        void diagnoseEdit(@Query("id") int id, @Body Diagnose rq, Callback<Rs<Object>> callback);

        @POST("/patient/diagnosis/notes")
        void diagnoseNoteCreate(@Query("diagnose_id") int id, @Body Note rq, Callback<Rs<Object>> callback);

        @PUT("/patient/diagnosis/notes")
        void diagnoseNoteEdit(@Query("id") int id, @Body Note rq, Callback<Rs<Object>> callback);

        /* Drugs */

        @GET("/drug")
        void drugHome(Callback<Rs<DrugHomeContext>> callback);

        /**
         * Same GET /drug as drugHome, narrowed by a q keyword; the overload below adds a
         * formulary_id filter to the same search.
         */
        @GET("/drug")
        void drugSearch(@Query("q") String keyword, Callback<Rs<ArrayList<Drug>>> callback);

        @GET("/drug")
        void drugSearch(@Query("formulary_id") int formularyId, @Query("q") String keyword, Callback<Rs<ArrayList<Drug>>> callback);

        @GET("/drug")
        void drugDetailed(@Query("id") int id, Callback<Rs<Drug.Detailed>> callback);

        @GET("/drug/favourites")
        void drugFavouritesSearch(@Query("q") String keyword, Callback<Rs<ArrayList<Drug>>> callback);

        /**
         * Adding and removing a favourite both answer with a DrugHomeContext, so the caller
         * receives the updated home data in the same response.
         */
        @POST("/drug/favourites")
        void drugFavouritesCreate(@Query("drug_product_id") int id, @Body Api.EmptyOutput rq, Callback<Rs<DrugHomeContext>> callback);

        @DELETE("/drug/favourites")
        void drugFavouritesRemove(@Query("drug_product_id") int id, Callback<Rs<DrugHomeContext>> callback);

        /* Orders */

        @GET("/order")
        void orderList(Callback<Rs<OrdersContext>> callback);

        /**
         * Shares POST /order with orderItemCreate: a patient_id query creates a new order, while
         * an id query adds an item to an existing order.
         */
        @POST("/order")
        void orderCreate(@Query("patient_id") int id, @Body OrderWrapperRequest rq, Callback<Rs<Order>> callback);

        @POST("/order")
        void orderItemCreate(@Query("id") int id, @Body Order.Item rq, Callback<Rs> callback);

        @PUT("/order")
        void orderItemEdit(@Query("item_id") int id, @Body Order.Item rq, Callback<Rs> callback);

        @DELETE("/order")
        void orderItemDelete(@Query("item_id") int id, Callback<Rs> callback);

        @GET("/order")
        void orderDetailed(@Query("id") int id, Callback<Rs<Order.Detailed>> callback);

        /**
         * The signature goes as the raw request body through TypedOutput, while the order id,
         * delivery channel and pharmacy id travel as query values.
         */
        @PATCH("/order/send_to_pharmacy")
        void orderSendToPharmacy(@Query("id") int orderId, @Query("preferred_via") String preferredVia, @Query("pharmacy_id") int pharmacyId, @Body TypedOutput rq, Callback<Rs> callback);

        @PATCH("/order/done_by_pharmacy")
        void orderDoneByPharmacy(@Query("id") int id, @Query("status") String status, @Body Api.EmptyOutput rq, Callback<Rs> callback);

        /**
         * Same endpoint as orderDoneByPharmacy with the addition of a time_from and time_to window
         * passed as numeric query values.
         */
        @PATCH("/order/done_by_pharmacy")
        void orderConfirmByPharmacy(@Query("id") int id, @Query("status") String status, @Query("time_from") long timeFrom, @Query("time_to") long timeTo, @Body Api.EmptyOutput rq, Callback<Rs> callback);

        @PATCH("/order/sign")
        void orderSignCreate(@Query("id") int orderId, @Query("preferred_via") String preferredVia, @Query("type") String type, @Body TypedOutput rq, Callback<Rs> callback);

        @Streaming
        @GET("/order/sign")
        void orderSignDownload(@Query("id") int orderId, @Query("type") String type, Callback<Response> callback);

        /* Pharmacies */

        @GET("/pharmacy")
        void pharmacyList(Callback<Rs<ArrayList<Pharmacy>>> callback);

        @GET("/pharmacy")
        void pharmacySearch(@Query("q") String keyword, Callback<Rs<ArrayList<Pharmacy>>> callback);

        @GET("/pharmacy/near_to")
        void pharmacyNearTo(@Query("q") String keyword, @Query("patient_id") int patientId, Callback<Rs<ArrayList<Pharmacy>>> callback);

        /**
         * Overload of the previous near_to search: locates pharmacies by explicit latitude and
         * longitude instead of by a patient's id.
         */
        @GET("/pharmacy/near_to")
        void pharmacyNearTo(@Query("q") String keyword, @Query("lat") double lat, @Query("lon") double lon, Callback<Rs<ArrayList<Pharmacy>>> callback);

        /* Delivery orders */

        @GET("/delivery/order")
        void deliveryOrdersList(Callback<Rs<DeliveryOrdersContext>> callback);

        @GET("/delivery/order")
        void deliveryOrderDetailed(@Query("id") int id, Callback<Rs<DeliveryOrder.Detailed>> callback);

        @PATCH("/delivery/order/sign")
        void deliveryOrderSignCreate(@Query("id") int orderId, @Query("type") String type, @Body TypedOutput rq, Callback<Rs> callback);

        @Streaming
        @GET("/delivery/order/sign")
        void deliveryOrderSignDownload(@Query("id") int orderId, @Query("type") String type, Callback<Response> callback);

        @PATCH("/delivery/order/accept")
        void deliveryOrderAcceptByDelivery(@Query("id") int orderId, @Body Api.EmptyOutput rq, Callback<Rs> callback);

        @PUT("/delivery/order")
        void deliveryOrderEdit(@Query("id") int id, @Body Api.DeliveryOrderEdit rq, Callback<Rs> callback);

        @PATCH("/delivery/order/done_by_delivery")
        void deliveryOrderDoneByDelivery(@Query("id") int id, @Body Api.EmptyOutput rq, Callback<Rs> callback);

        @POST("/delivery/order/barcode")
        void deliveryOrderBarcodeAdd(@Query("delivery_order_id") int deliveryOrderId, @Body Barcode barcode, Callback<Rs> callback);

        @DELETE("/delivery/order/barcode")
        void deliveryOrderBarcodeDelete(@Query("id") int id, Callback<Rs> callback);

        /* Facilities */

        @GET("/facility")
        void facilityHistory(Callback<Rs<ArrayList<Facility>>> callback);

        @GET("/facility")
        void facilitySearch(@Query("q") String keyword, Callback<Rs<ArrayList<Facility>>> callback);

        @POST("/facility")
        void facilityCreate(@Body Facility rq, Callback<Rs<Object>> callback);

        @PUT("/facility")
        void facilityEdit(@Query("id") int id, @Body Facility rq, Callback<Rs<Object>> callback);

        /* address */

        @GET("/data/address")
        Rs<ArrayList<Address>> addressSearchSync(@Query("q") String keyword) throws RetrofitError;

        /* Med review */

        @GET("/patient/med_review")
        void medReviewList(Callback<Rs<MedReviewContext>> callback);

        @PATCH("/patient/med_review")
        void medReviewStatus(@Query("id") int id, @Query("status") MedReview.Status status, @Body Api.EmptyOutput rq, Callback<Rs<Object>> callback);

        @PUT("/patient/med_review/item")
        void medReviewItemEdit(@Query("id") int id, @Body MedReview.Item rq, Callback<Rs<Object>> callback);

        /**
         * The boolean is sent as the query text true or false; the empty body only satisfies the
         * PATCH signature.
         */
        @PATCH("/patient/med_review/item")
        void medReviewItemCheck(@Query("id") int id, @Query("check") boolean check, @Body Api.EmptyOutput rq, Callback<Rs<Object>> callback);

        @POST("/patient/med_review/item")
        void medReviewItemCreate(@Query("med_review_id") int id, @Body MedReview.Item rq, Callback<Rs<Object>> callback);
    }

    /**
     * Lets syncCall run any synchronous endpoint and unwrap the result from its Rs envelope after
     * the session has been reconciled.
     */
    private interface SyncCaller<T> {
        Rs<T> onCall() throws RetrofitError;
    }

    /**
     * Receives failures that produced no HTTP response, or whose error body could not be read as
     * an Re with a message.
     */
    public interface FKeep {
        void onF(RetrofitError error);
    }

    /**
     * Receives errors the server described with a message, parsed from the error body as Re.
     */
    public interface ReCall {
        void onE(Re reError);
    }

    /**
     * Success side of a wrapped request: onS gets the parsed Rs envelope, while server error
     * messages arrive through the inherited onE.
     */
    public interface SCall<R> extends ReCall {
        void onS(Rs<R> rs);
    }

    /**
     * Used by the streaming downloads, where the body is not parsed into an Rs but handed over as
     * the raw Response.
     */
    public interface RawCall extends ReCall {
        void onS(Response rs);
    }

    /**
     * Holder of a caller's session: wrap and syncCall pass it to trySession before each request,
     * so either side can end up with the newer session.
     */
    public interface SKeep extends FKeep {
        Session getSession();
        void setSession(Session session);
    }

    /**
     * Envelope for every parsed response; the payload is read from the JSON key result, and its
     * type comes from the generic type of the Callback it is declared with.
     */
    public static class Rs<R> {
        public final R result;

        public Rs(R result) {
            this.result = result;
        }
    }

    /**
     * Error body shape: the message is read from the JSON key m.
     */
    public static class Re {
        public final String m;

        public Re(String m) {
            this.m = m;
        }

        /**
         * Plain equality on m; processRetrofitError only hands out Re objects whose m is non-null,
         * so this cannot throw for those.
         */
        public boolean is(String token) {
            return this.m.equals(token);
        }
    }

    private enum Config {
        APP("https://app.rxcare.example/api"),
        /**
         * The property is read once, when the enum is first initialised, so setting it later in
         * the process does not change the endpoint.
         */
        DEV(System.getProperty("miqarerx.endpoint", "https://dev.rxcare.example/api"))
        ;

        Config(final String endpoint) {
            this.endpoint = endpoint;
        }

        public final String endpoint;
    }

    /**
     * Every request and the avatar URL use this endpoint; the system property miqarerx.endpoint
     * points DEV at another server.
     */
    private static final Config endpoint = Config.DEV;

    /**
     * Maps the server's role string to the P role constants. Null or any unlisted string returns
     * 0, e.g. "admin" gives 0, because a null argument makes every equals test false.
     */
    private static int roleFromApi(final String roleS) {
        if ("delivery".equals(roleS)) {
            return P.ROLE_DELIVERY;
        } else if ("doctor".equals(roleS)) {
            return P.ROLE_DOCTOR;
        } else if ("pharmacist".equals(roleS)) {
            return P.ROLE_PHARMACIST;
        } else if ("pharmacy_admin".equals(roleS)) {
            return P.ROLE_PHARMACY_ADMIN;
        } else if ("patient".equals(roleS)) {
            return P.ROLE_PATIENT;
        }
        return 0;
    }

    /**
     * Builds a fresh RestAdapter.Builder with its own Gson on every call; onStartup calls it
     * twice, so the gson field ends up holding the instance from the second call, configured the
     * same way.
     */
    private RestAdapter.Builder restBuilder() {
        final GsonBuilder builder = new GsonBuilder();
        // Java field names are written and read in lower case with underscores, so a field such as
        // newPassword maps to the JSON key new_password.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        // Taken before any adapter is registered; GsonBuilder.create copies the settings at that
        // moment, so the later registerTypeAdapter calls never reach this instance. The
        // SignUpEmailRs reader uses it to parse the object without calling itself again.
        final Gson defaultGson = builder.create();

        // The fully configured Gson is stored in the gson field as well as being given to the
        // converter, which is how gson() exposes the same rules to callers.
        final GsonConverter gson = new GsonConverter(this.gson = builder
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                        // Dates travel as epoch milliseconds, e.g. 1500 becomes a Date 1.5 seconds
                        // after the epoch; a non-numeric value makes getAsLong throw and the whole
                        // parse fails.
                        return new Date(json.getAsLong());
                    }
                })
                .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                    @Override
                    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
                        // Mirror of the reader above, so a Date written and read back keeps its
                        // millisecond value.
                        return new JsonPrimitive(src.getTime());
                    }
                })
                .registerTypeAdapter(SignUpEmailRs.class, new JsonDeserializer<SignUpEmailRs>() {
                    @Override
                    public SignUpEmailRs deserialize(final JsonElement root, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                        final JsonObject obj = root.getAsJsonObject();
                        // A missing role key makes get return null and getAsString throw. An
                        // unknown role maps to 0, and that value replaces whatever role the plain
                        // parse below put into the object.
                        final int role = Api.roleFromApi(obj.get("role").getAsString());
                        // Every other field is filled by the plain Gson; setRole then writes the
                        // mapped integer, e.g. "doctor" becomes P.ROLE_DOCTOR.
                        final SignUpEmailRs rs = defaultGson.fromJson(root, SignUpEmailRs.class);
                        rs.setRole(role);
                        return rs;
                    }
                })
                .registerTypeAdapter(P.class, new JsonDeserializer<P>() {
                    @Override
                    public P deserialize(final JsonElement root, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                        // Builds a P by hand from name, role and a list of resource entries; if
                        // any of these keys is missing, the getAs calls throw and the parse fails.
                        final JsonObject obj = root.getAsJsonObject();
                        final String nameS = obj.get("name").getAsString();
                        final int role = Api.roleFromApi(obj.get("role").getAsString());
                        final JsonArray list = obj.getAsJsonArray("list");

                        final int l = list.size();
                        // Keyed by the P.R_ resource constant, with the bitmask of granted actions
                        // as the value; the list size is only a capacity hint.
                        final SparseArray<Integer> access = new SparseArray<>(l);

                        for (int i = 0; i < l; i++) {
                            final JsonObject entry = list.get(i).getAsJsonObject();
                            final int resource;

                            final String resourceValue = entry.get("resource").getAsString();
                            if ("patient".equals(resourceValue)) {
                                resource = P.R_PATIENT;
                            } else if ("doctor".equals(resourceValue)) {
                                resource = P.R_DOCTOR;
                            } else if ("delivery".equals(resourceValue)) {
                                resource = P.R_DELIVERY;
                            } else if ("delivery_ping".equals(resourceValue)) {
                                resource = P.R_DELIVERY_PING;
                            } else if ("order".equals(resourceValue)) {
                                resource = P.R_ORDER;
                            } else if ("order_sign".equals(resourceValue)) {
                                resource = P.R_ORDER_SIGN;
                            } else if ("delivery_order".equals(resourceValue)) {
                                resource = P.R_DELIVERY_ORDER;
                            } else if ("delivery_order_sign".equals(resourceValue)) {
                                resource = P.R_DELIVERY_ORDER_SIGN;
                            } else if ("drug".equals(resourceValue)) {
                                resource = P.R_DRUG;
                            } else if ("drug_import".equals(resourceValue)) {
                                resource = P.R_DRUG_IMPORT;
                            } else if ("facility".equals(resourceValue)) {
                                resource = P.R_FACILITY;
                            } else if ("address".equals(resourceValue)) {
                                resource = P.R_ADDRESS;
                            } else if ("person_approval".equals(resourceValue)) {
                                resource = P.R_PERSON_APPROVAL;
                            } else if ("role".equals(resourceValue)) {
                                resource = P.R_ROLE;
                            } else if ("pharmacy".equals(resourceValue)) {
                                resource = P.R_PHARMACY;
                            } else if ("pharmacy_import".equals(resourceValue)) {
                                resource = P.R_PHARMACY_IMPORT;
                            } else if ("med_review".equals(resourceValue)) {
                                resource = P.R_MED_REVIEW;
                            } else {
                                // An unrecognised resource string skips the whole entry, so its
                                // access list is never read.
                                continue;
                            }

                            // access flags: view 0x2, create 0x4, delete 0x8, edit 0x10, process 0x20
                            final JsonArray accessArray = entry.get("access").getAsJsonArray();
                            // Each known action string ORs its flag into mask and unknown strings
                            // are ignored, e.g. ["view","edit"] gives 0x2 | 0x10 = 0x12 with the
                            // flags listed above.
                            int mask = 0;
                            for (int j = 0; j < accessArray.size(); j++) {
                                final String accessValue = accessArray.get(j).getAsString();
                                if ("create".equals(accessValue)) {
                                    mask |= P.A_CREATE;
                                } else if ("edit".equals(accessValue)) {
                                    mask |= P.A_EDIT;
                                } else if ("delete".equals(accessValue)) {
                                    mask |= P.A_DELETE;
                                } else if ("process".equals(accessValue)) {
                                    mask |= P.A_PROCESS;
                                } else if ("view".equals(accessValue)) {
                                    mask |= P.A_VIEW;
                                }
                            }

                            // Entries with no recognised action are left out, so the resource has
                            // no key at all. A resource listed twice keeps only the later mask,
                            // because put replaces the earlier value.
                            if (mask != 0) {
                                access.put(resource, mask);
                            }
                        }

                        return new P(nameS, role, access);
                    }
                })
                .create());

        // Logging is off, and the base URL is the one chosen by the static endpoint config, so
        // both adapters talk to the same server.
        return new RestAdapter.Builder()
                .setEndpoint(endpoint.endpoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(gson);
    }

    /**
     * Both service fields are null outside the onStartup to onShutdown span, and any facade call
     * made then fails on the null field.
     */
    private Sign sign;
    private Secured secured;
    private Gson gson;

    @Override
    protected void onStartup(Context context) {
        // The sign adapter is built without an interceptor, so its requests never carry the
        // Authorization header.
        sign = restBuilder().build().create(Sign.class);
        secured = restBuilder().setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade req) {
                // The token is read from the session field each time a request is intercepted, not
                // captured at startup, so it reflects the latest session adopted by trySession; it
                // needs a non-null session.
                req.addHeader("Authorization", session.token);
            }
        }).build().create(Secured.class);
    }

    @Override
    protected void onShutdown(Context context) {
        // Dropping the session here means the next caller's SKeep session is adopted unchanged
        // after onStartup runs again.
        sign = null;
        secured = null;
        session = null;
    }

    public static String meAvatarUrl(final Session session) {
        // Builds an avatar URL that authenticates with a token query value instead of a header,
        // for loaders that cannot add headers.
        return urlAuth(session, endpoint.endpoint + "/me/avatar");
    }

    public static String urlAuth(final Session session, final String url) {
        // Uses & when the URL already has a query, e.g. ".../me/avatar" becomes
        // ".../me/avatar?token=T" and ".../x?a=1" becomes ".../x?a=1&token=T".
        return url.contains("?") ? (url + "&token=" + session.token) : (url + "?token=" + session.token);
    }

    public Gson gson() {
        return gson;
    }

    /**
     * The one session shared by every request: trySession replaces it or copies it back to
     * callers, and the secured interceptor reads its token.
     */
    private Session session;

    /**
     * The default form posts the global job events around the request.
     */
    private <R> Callback<Rs<R>> wrap(final FKeep fKeep, final SCall<R> sCall) {
        return this.wrap(fKeep, sCall, true);
    }

    private <R> Callback<Rs<R>> wrap(final FKeep fKeep, final SCall<R> sCall, final boolean global) {
        // This runs while the callback argument is evaluated, before the Retrofit method is
        // invoked, so the interceptor sees the reconciled session.
        if (fKeep instanceof SKeep) {
            trySession((SKeep) fKeep);
        }

        // The start event is posted at once on the calling thread, and each branch below posts
        // exactly one completion event before the caller's callback, so start and completion pair
        // up for every request that ends in success or failure.
        if (global) {
            App.event.post(JobStartedEvent.instance);
        }

        return new Callback<Rs<R>>() {
            @Override
            public void success(Rs<R> rs, Response response) {
                if (global) {
                    App.event.post(JobCompleteEvent.instance);
                }
                sCall.onS(rs);
            }

            @Override
            public void failure(RetrofitError error) {
                if (global) {
                    App.event.post(JobCompleteEvent.instance);
                }
                processRetrofitError(error, fKeep, sCall);
            }
        };
    }

    /**
     * Raw-response variant for streaming downloads: it always posts the job events and hands the
     * undecoded Response to the RawCall.
     */
    private Callback<Response> wrap(final FKeep fKeep, final RawCall rawCall) {
        if (fKeep instanceof SKeep) {
            trySession((SKeep) fKeep);
        }

        App.event.post(JobStartedEvent.instance);

        return new Callback<Response>() {
            @Override
            public void success(Response rs, Response response) {
                App.event.post(JobCompleteEvent.instance);
                rawCall.onS(rs);
            }

            @Override
            public void failure(RetrofitError error) {
                App.event.post(JobCompleteEvent.instance);
                processRetrofitError(error, fKeep, rawCall);
            }
        };
    }

    /**
     * Splits Retrofit failures into two channels: fKeep.onF for no response or an unreadable error
     * body, and reCall.onE for a server error carrying a message.
     */
    static void processRetrofitError(final RetrofitError error, final FKeep fKeep, final ReCall reCall) {
        error.printStackTrace();

        // A null response means no HTTP exchange completed, e.g. a network or I/O failure, so
        // there is no body to read.
        if (error.getResponse() == null) {
            fKeep.onF(error);
        } else {
            Re e = null;
            try {
                // getBodyAs can throw on a body that is not JSON or not shaped like Re; the
                // exception is swallowed and e stays null, which sends the error to onF.
                e = (Re) error.getBodyAs(Re.class);
            } catch (Exception ignored) {}

            // For example a body of {"m":"some_error"} goes to onE, while {} or an HTML page goes
            // to onF.
            if (e != null && e.m != null) {
                reCall.onE(e);
            } else {
                fKeep.onF(error);
            }
        }
    }

    /**
     * Runs a synchronous endpoint on the calling thread. Errors are reported through the callbacks
     * and null is returned, so a null result means either a reported failure or a response whose
     * result was itself null.
     */
    private <T> T syncCall(final SyncCaller<T> caller, final FKeep fKeep, final ReCall reCall) {
        if (fKeep instanceof SKeep) {
            trySession((SKeep) fKeep);
        }

        final T result;
        try {
            result = caller.onCall().result;
        } catch (RetrofitError error) {
            processRetrofitError(error, fKeep, reCall);
            return null;
        }

        return result;
    }

    /**
     * Keeps one newest session shared between Api and its callers. Api adopts the incoming session
     * when it has none or its own is older; when its own is newer, it writes it back into the
     * caller's holder. When neither is older nor newer, nothing changes.
     */
    private void trySession(final SKeep sk) {
        final Session incoming = sk.getSession();
        if (session == null || session.isOlderThan(incoming)) {
            session = incoming;
        } else if (session.isNewerThan(incoming)) {
            sk.setSession(session);
        }
    }

    /**
     * Takes only an FKeep because no session exists yet, so no session reconciliation happens
     * before sign-in.
     */
    void signIn(String login, String password, FKeep fKeep, SCall<Session> sCall) {
        sign.in(new SignInRq(login, password), wrap(fKeep, sCall));
    }

    public void signCheckEmail(String email, FKeep fKeep, SCall sCall) {
        sign.ch(email, EmptyOutput.INSTANCE, wrap(fKeep, sCall));
    }

    void signUp1(Person rq, FKeep fKeep, SCall<SignUpSession> sCall) {
        sign.up1(rq, wrap(fKeep, sCall));
    }

    void signUpEmail(String session, FKeep fKeep, SCall<SignUpEmailRs> sCall) {
        // The mobile query value is always sent as true.
        sign.email(session, true, wrap(fKeep, sCall));
    }

    void signStatusCheck(SignUpSession signUpSession, FKeep fKeep, SCall<Person.Status> statusCall) {
        // Passing false means no JobStarted or JobComplete events are posted for this status
        // check.
        sign.status(signUpSession.session, wrap(fKeep, statusCall, false));
    }

    /**
     * Blocks the calling thread until the server answers; on failure the callbacks fire and null
     * is returned.
     */
    ArrayList<Address> signAddress(final String q, final SignUpSession session, FKeep fKeep, ReCall reCall) {
        return syncCall(new SyncCaller<ArrayList<Address>>() {
            @Override
            public Rs<ArrayList<Address>> onCall() throws RetrofitError {
                return sign.address(q, session.session);
            }
        }, fKeep, reCall);
    }

    void signUpPharmacy(String query, SignUpSession signUpSession, FKeep fKeep, SCall<ArrayList<Pharmacy>> sCall) {
        sign.pharmacy(query, signUpSession.session, wrap(fKeep, sCall));
    }

    void signUpCallPrepare(SignUpSession signUpSession, FKeep fKeep, SCall<SignUpCallPrepareRs> sCall) {
        sign.callPrepare(signUpSession.session, EmptyOutput.INSTANCE, wrap(fKeep, sCall));
    }

    void signUpCallConfirm(SignUpSession signUpSession, FKeep fKeep, SCall sCall) {
        sign.callConfirm(signUpSession.session, EmptyOutput.INSTANCE, wrap(fKeep, sCall));
    }

    void signUp2(SignUp2Rq rq, SignUpSession signUpSession, FKeep fKeep, SCall<SignUpFinalRs> sCall) {
        sign.up2(rq, signUpSession.session, wrap(fKeep, sCall));
    }

    /**
     * Uses the unauthenticated adapter, but the SKeep still takes part in session reconciliation.
     */
    void patientDetailedUnsecured(int id, SKeep kp, SCall<Patient.Detailed> sCall) {
        sign.patientDetailed(id, wrap(kp, sCall));
    }

    void signOut(SKeep kp, SCall sCall) {
        secured.signOut(wrap(kp, sCall));
    }

    void signDevice(String token, SKeep kp, SCall sCall) {
        // Registers a device token with the type fixed to the literal "android".
        secured.signDevice(new SignDeviceRq(token, "android"), wrap(kp, sCall));
    }

    void getPatientOwnData(SKeep kp, SCall<Patient.Detailed> sCall) {
        secured.getPatientOwnData(wrap(kp, sCall));
    }

    void getPatientVitals(int patientId, SKeep kp, SCall<List<Vital>> sCall) {
        secured.getPatientVitals(patientId, wrap(kp, sCall));
    }


    void patientsHistory(SKeep kp, SCall<PatientList> sCall) {
        secured.patientHistory(wrap(kp, sCall));
    }

    /**
     * These three med review calls pass the caller's Callback straight to Retrofit, so they post
     * no job events, do no session reconciliation and skip processRetrofitError.
     */
    void sendMedReview(String status, ReviewProcessModel reviewProcessModel, Callback<Rs<String>> callback) {
        secured.sendMedReview(status, reviewProcessModel, callback);
    }

    void sendDoctorMedReview(String interventionId, String status, DoctorReviewProcessModel doctorReviewProcessModel, Callback<Rs<String>> callback) {
        secured.sendDoctorMedReview(interventionId, status, doctorReviewProcessModel, callback);
    }

    void approveDoctorReview(String interventionId, String reviewStatus, DoctorApproveReviewModel doctorApproveReviewModel, Callback<Rs<String>> callback) {
        secured.approveReviewDoctor(interventionId, reviewStatus, doctorApproveReviewModel, callback);
    }

    void patientSearch(String q, SKeep kp, SCall<PatientList> sCall) {
        secured.patientSearch(q, wrap(kp, sCall));
    }

    void patientCreate(Patient.Detailed item, SKeep kp, SCall sCall) {
        secured.patientCreate(item, wrap(kp, sCall));
    }

    void patientAddAllergy(final Allergy allergy, final SKeep kp, final SCall sCall) {
        secured.patientAllergyAdded(allergy, wrap(kp, sCall));
    }

    void patientEditAllergy(final Allergy allergy, final SKeep kp, final SCall sCall) {
        secured.patientAllergyEdit(allergy, wrap(kp, sCall));
    }

    void patientEdit(int id, Patient.Detailed item, SKeep kp, SCall sCall) {
        secured.patientEdit(id, item, wrap(kp, sCall));
    }

    void patientDetailed(int id, SKeep kp, SCall<Patient.Detailed> sCall) {
        secured.patientDetailed(id, wrap(kp, sCall));
    }

    void patientNoteCreate(int id, String content, SKeep kp, SCall sCall) {
        secured.patientNoteCreate(id, new PatientNoteCreateRq(content), wrap(kp, sCall));
    }

    void patientNoteEdit(final Patient.Note item, final SKeep kp, final SCall sCall) {
        // The note's id goes in the query and only its content in the body, reusing the creation
        // request shape.
        secured.patientNoteEdit(item.getId(), new PatientNoteCreateRq(item.getContent()), wrap(kp, sCall));
    }

    void drugHome(SKeep kp, SCall<DrugHomeContext> sCall) {
        secured.drugHome(wrap(kp, sCall));
    }

    void drugSearch(String query, SKeep kp, SCall<ArrayList<Drug>> sCall) {
        secured.drugSearch(query, wrap(kp, sCall));
    }

    void drugSearch(final Formulary formulary, String query, SKeep kp, SCall<ArrayList<Drug>> sCall) {
        // getId is unboxed with intValue, so the formulary must have a non-null id.
        secured.drugSearch(formulary.getId().intValue(), query, wrap(kp, sCall));
    }

    void drugDetailed(int id, SKeep kp, SCall<Drug.Detailed> sCall) {
        secured.drugDetailed(id, wrap(kp, sCall));
    }

    void drugFavouriteSearch(String query, SKeep kp, SCall<ArrayList<Drug>> sCall) {
        secured.drugFavouritesSearch(query, wrap(kp, sCall));
    }

    void drugFavouritesCreate(final int id, final SKeep kp, final SCall<DrugHomeContext> sCall) {
        secured.drugFavouritesCreate(id, EmptyOutput.INSTANCE, wrap(kp, sCall));
    }

    void drugFavouritesRemove(int id, SKeep kp, SCall<DrugHomeContext> sCall) {
        secured.drugFavouritesRemove(id, wrap(kp, sCall));
    }

    void orderList(SKeep kp, SCall<OrdersContext> sCall) {
        secured.orderList(wrap(kp, sCall));
    }

    void orderCreate(final int patientId, final OrderWrapperRequest item, final SKeep kp, SCall<Order> sCall) {
        secured.orderCreate(patientId, item, wrap(kp, sCall));
    }

    void orderItemCreate(final int id, final Order.Item item, final SKeep kp, SCall sCall) {
        secured.orderItemCreate(id, item, wrap(kp, sCall));
    }

    void orderItemEdit(int id, Order.Item item, SKeep kp, SCall sCall) {
        secured.orderItemEdit(id, item, wrap(kp, sCall));
    }

    void orderItemDelete(int id, SKeep kp, SCall sCall) {
        secured.orderItemDelete(id, wrap(kp, sCall));
    }

    void orderDetailed(int id, SKeep kp, SCall<Order.Detailed> sCall) {
        secured.orderDetailed(id, wrap(kp, sCall));
    }

    public void getDoctors(SKeep kp, SCall<List<DoctorModel>> sCall) {
        secured.getDoctor(wrap(kp,sCall));
    }

    void pharmacyList(SKeep kp, SCall<ArrayList<Pharmacy>> sCall) {
        secured.pharmacyList(wrap(kp, sCall));
    }

    void pharmacySearch(String q, SKeep kp, SCall<ArrayList<Pharmacy>> sCall) {
        secured.pharmacySearch(q, wrap(kp, sCall));
    }

    void pharmacyNearTo(String q, int patientId, SKeep kp, SCall<ArrayList<Pharmacy>> sCall) {
        secured.pharmacyNearTo(q, patientId, wrap(kp, sCall));
    }

    void pharmacyNearTo(String q, Location location, SKeep kp, SCall<ArrayList<Pharmacy>> sCall) {
        // Only latitude and longitude are read from the Location.
        secured.pharmacyNearTo(q, location.getLatitude(), location.getLongitude(), wrap(kp, sCall));
    }

    void orderSendToPharmacy(int orderId, String preferredVia, int pharmacyId, byte[] signature, SKeep kp, SCall sCall) {
        // The signature bytes are sent unchanged as the request body, labelled image/png.
        secured.orderSendToPharmacy(orderId, preferredVia, pharmacyId, new TypedByteArray("image/png", signature), wrap(kp, sCall));
    }

    void orderConfirmPickupPharmacy(final int orderId, final SKeep kp, SCall sCall) {
        // Sends the fixed status waiting_for_pickup; the delivery confirmation below sends
        // waiting_for_delivery together with its time window.
        secured.orderDoneByPharmacy(orderId, "waiting_for_pickup", EmptyOutput.INSTANCE, wrap(kp, sCall));
    }

    void orderConfirmDeliveryByPharmacy(final int orderId, final long timeFrom, final long timeTo, final SKeep kp, SCall sCall) {
        secured.orderConfirmByPharmacy(orderId, "waiting_for_delivery", timeFrom, timeTo, EmptyOutput.INSTANCE, wrap(kp, sCall));
    }

    void orderSignCreate(int orderId, String preferredVia, String type, byte[] signature, SKeep kp, SCall sCall) {
        secured.orderSignCreate(orderId, preferredVia, type, new TypedByteArray("image/png", signature), wrap(kp, sCall));
    }

    void orderSignDownload(int orderId, String type, SKeep kp, RawCall rawCall) {
        // Streams the stored signature back through the raw-response wrap, so the RawCall receives
        // the HTTP Response itself.
        secured.orderSignDownload(orderId, type, wrap(kp, rawCall));
    }

    void deliveryOrdersList(SKeep kp, SCall<DeliveryOrdersContext> sCall) {
        secured.deliveryOrdersList(wrap(kp, sCall));
    }

    void deliveryOrderDetailed(int orderId, SKeep kp, SCall<DeliveryOrder.Detailed> sCall) {
        secured.deliveryOrderDetailed(orderId, wrap(kp, sCall));
    }

    void deliveryOrderSignCreate(int orderId, String type, byte[] signature, SKeep kp, SCall sCall) {
        secured.deliveryOrderSignCreate(orderId, type, new TypedByteArray("image/png", signature), wrap(kp, sCall));
    }

    void deliveryOrderSignDownload(int orderId, String type, SKeep kp, RawCall rawCall) {
        secured.deliveryOrderSignDownload(orderId, type, wrap(kp, rawCall));
    }

    void deliveryOrderAcceptByDelivery(int deliveryOrderId, SKeep kp, SCall sCall) {
        secured.deliveryOrderAcceptByDelivery(deliveryOrderId, EmptyOutput.INSTANCE, wrap(kp, sCall));
    }

    void deliveryOrderEdit(int deliveryOrderId, String notes, SKeep kp, SCall sCall) {
        secured.deliveryOrderEdit(deliveryOrderId, new DeliveryOrderEdit(notes), wrap(kp, sCall));
    }

    void deliveryOrderDoneByDelivery(int deliveryOrderId, SKeep kp, SCall sCall) {
        secured.deliveryOrderDoneByDelivery(deliveryOrderId, EmptyOutput.INSTANCE, wrap(kp, sCall));
    }

    void deliveryOrderBarcodeAdd(int deliveryOrderId, Barcode barcode, SKeep kp, SCall sCall) {
        secured.deliveryOrderBarcodeAdd(deliveryOrderId, barcode, wrap(kp, sCall));
    }

    void deliveryOrderBarcodeDelete(int deliveryOrderBarcodeId, SKeep kp, SCall sCall) {
        secured.deliveryOrderBarcodeDelete(deliveryOrderBarcodeId, wrap(kp, sCall));
    }

    void facilityHistory(SKeep kp, SCall<ArrayList<Facility>> sCall) {
        secured.facilityHistory(wrap(kp, sCall));
    }

    void facilitySearch(String q, SKeep kp, SCall<ArrayList<Facility>> sCall) {
        secured.facilitySearch(q, wrap(kp, sCall));
    }

    void facilityCreate(Facility rq, SKeep kp, SCall<Object> sCall) {
        secured.facilityCreate(rq, wrap(kp, sCall));
    }

    void facilityEdit(Facility rq, SKeep kp, SCall<Object> sCall) {
        // The id in the query is read from the facility being edited, so the caller must pass one
        // that already has its id set.
        secured.facilityEdit(rq.getId(), rq,wrap(kp, sCall));
    }


    void getPatientNotifications(SKeep kp, SCall<ArrayList<PatientNotification>> sCall) {
        secured.getPatientNotification(wrap(kp, sCall));
    }

    void addPatientVital(int patientId, VitalToSend rq, SKeep kp, SCall sCall) {
        secured.addPatientVital(patientId, rq, wrap(kp, sCall));
    }

    /**
     * Synchronous like signAddress but authenticated: the secured interceptor adds the token, and
     * failures return null after the callbacks have been told.
     */
    ArrayList<Address> addressSearch(final String q, final SKeep kp, final ReCall reCall) throws RetrofitError {
        return syncCall(new SyncCaller<ArrayList<Address>>() {
            @Override
            public Rs<ArrayList<Address>> onCall() throws RetrofitError {
                return secured.addressSearchSync(q);
            }
        }, kp, reCall);
    }

    void medReviewList(SKeep kp, SCall<MedReviewContext> sCall) {
        secured.medReviewList(wrap(kp, sCall));
    }

    void medReviewStatus(int id, MedReview.Status status, SKeep kp, SCall<Object> sCall) {
        secured.medReviewStatus(id, status, EmptyOutput.INSTANCE, wrap(kp, sCall));
    }

    void medReviewItemEdit(MedReview.Item item, SKeep kp, SCall<Object> sCall) {
        // As with diagnoseEdit below, the query id is taken from the model object sent as the
        // body.
        secured.medReviewItemEdit(item.getId(), item, wrap(kp, sCall));
    }

    void medReviewItemCheck(int id, boolean check, SKeep kp, SCall<Object> sCall) {
        secured.medReviewItemCheck(id, check, EmptyOutput.INSTANCE, wrap(kp, sCall));
    }

    void medReviewItemCreate(int id, MedReview.Item item, SKeep kp, SCall<Object> sCall) {
        secured.medReviewItemCreate(id, item, wrap(kp, sCall));
    }

    void diagnoseCreate(final int patientId, final Diagnose diagnose, final SKeep kp, final SCall<Object> sCall) {
        secured.diagnoseCreate(patientId, diagnose, wrap(kp, sCall));
    }

    void diagnoseEdit(final Diagnose diagnose, final SKeep kp, final SCall<Object> sCall) {
        secured.diagnoseEdit(diagnose.getId(), diagnose, wrap(kp, sCall));
    }

    void diagnoseNoteCreate(final int id, final String content, final SKeep kp, final SCall<Object> sCall) {
        secured.diagnoseNoteCreate(id, new Api.Note(content), wrap(kp, sCall));
    }

    void diagnoseNoteEdit(final int id, final String content, final SKeep kp, final SCall<Object> sCall) {
        secured.diagnoseNoteEdit(id, new Api.Note(content), wrap(kp, sCall));
    }

    /**
     * Takes a plain FKeep because no session exists during a password reset; sCall gets the
     * server's answer.
     */
    public void resetPasswordStart(final String email, FKeep kp, SCall sCall) {
        sign.resetPasswordStart(new ResetPasswordStartRq(email), wrap(kp, sCall));
    }

    public void resetPasswordFinish(final String session, final String password, FKeep kp, SCall sCall) {
        // The session value identifies the reset flow; the new password is sent in the body as
        // new_password.
        sign.resetPasswordFinish(session, new ResetPasswordFinishRq(password), wrap(kp, sCall));
    }

    /**
     * Serialised as {"login":...,"password":...} for the sign-in body.
     */
    static class SignInRq {
        public final String login, password;

        SignInRq(final String login, final String password) {
            this.login = login;
            this.password = password;
        }
    }

    /**
     * Shape of the patient list response, read from the JSON key patients.
     */
    static class PatientList {
        public final ArrayList<Patient> patients;

        PatientList(final ArrayList<Patient> patients) {
            this.patients = patients;
        }
    }

    private static class OrderCreateRq {
        public final Order.Item item;

        private OrderCreateRq(Order.Item item) {
            this.item = item;
        }
    }

    private static class PatientNoteCreateRq {
        public final String content;

        private PatientNoteCreateRq(String content) {
            this.content = content;
        }
    }

    static class ResetPasswordStartRq {
        public final String email;

        ResetPasswordStartRq(String email) {
            this.email = email;
        }
    }

    static class ResetPasswordFinishRq {
        public final String newPassword;

        ResetPasswordFinishRq(String newPassword) {
            this.newPassword = newPassword;
        }
    }

    static class DeliveryOrderEdit {
        public final String notes;

        DeliveryOrderEdit(final String notes) {
            this.notes = notes;
        }
    }

    /**
     * Sent as {"token":...,"type":...} when registering a device.
     */
    static class SignDeviceRq {
        public final String token, type;

        SignDeviceRq(String token, String type) {
            this.token = token;
            this.type = type;
        }
    }

    /**
     * Zero-length request body labelled application/json, for PATCH, PUT and POST endpoints whose
     * method signature takes a body but has no data to send. The private constructor makes the
     * shared INSTANCE the only object, and writeTo writes nothing, matching a length of 0.
     */
    static class EmptyOutput implements TypedOutput {
        private EmptyOutput() {
        }

        @Override
        public String fileName() {
            return null;
        }

        @Override
        public String mimeType() {
            return "application/json";
        }

        @Override
        public long length() {
            return 0;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // empty
        }

        public static final EmptyOutput INSTANCE = new EmptyOutput();
    }

    /**
     * Body for diagnosis note creation and editing, sent as {"content":...}.
     */
    static class Note {
        public final String content;

        public Note(String content) {
            this.content = content;
        }
    }
}
