/*
 * Persists cached app data in private SharedPreferences files, one per data area, and gives access
 * to the app's private files. Each save turns the object into Parcel bytes, Base64-encodes them
 * and commits the string under a short key, and each load reverses this. The list and object
 * loaders never return null, falling back to an empty TimedList or TimedObject when nothing
 * readable is stored. onStartup must run before any other call, and clear wipes every preference
 * file and every private file.
 */
package com.welnonia.miqarerx.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.managers.Content.TimedList;
import com.welnonia.miqarerx.managers.Content.TimedObject;
import com.welnonia.miqarerx.models.DeliveryOrdersContext;
import com.welnonia.miqarerx.models.DrugHomeContext;
import com.welnonia.miqarerx.models.Facility;
import com.welnonia.miqarerx.models.MedReviewContext;
import com.welnonia.miqarerx.models.OrdersContext;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.models.Session;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Storage extends App.Manager {

    /**
     * Preference files and keys: session holds s; patients holds p and d; orders holds p and d;
     * drugs, pharmacies, facilities and med_reviews hold p; alarms holds a.
     */
    private SharedPreferences main;
    private SharedPreferences patients;
    private SharedPreferences drugs;
    private SharedPreferences pharmacies;
    private SharedPreferences orders;
    private SharedPreferences facilities;
    private SharedPreferences medReviews;
    private SharedPreferences alarms;

    private Context context;
    @Override
    protected void onStartup(Context context) {
        this.main = context.getSharedPreferences("session", Context.MODE_PRIVATE);

        this.patients = context.getSharedPreferences("patients", Context.MODE_PRIVATE);
        this.drugs = context.getSharedPreferences("drugs", Context.MODE_PRIVATE);
        this.pharmacies = context.getSharedPreferences("pharmacies", Context.MODE_PRIVATE);
        this.orders = context.getSharedPreferences("orders", Context.MODE_PRIVATE);
        this.facilities = context.getSharedPreferences("facilities", Context.MODE_PRIVATE);
        this.medReviews = context.getSharedPreferences("med_reviews", Context.MODE_PRIVATE);
        this.alarms = context.getSharedPreferences("alarms",Context.MODE_PRIVATE);
        this.context = context;
    }

    @Override
    protected void onShutdown(Context context) {
        this.main = null;

        this.patients = null;
        this.drugs = null;
        this.pharmacies = null;
        this.orders = null;
        this.facilities = null;
        this.medReviews = null;
        this.alarms = null;
        this.context = null;
    }

    public void clear() {
        // commit writes synchronously, so the data is gone from disk when clear returns.
        main.edit().clear().commit();

        patients.edit().clear().commit();
        drugs.edit().clear().commit();
        pharmacies.edit().clear().commit();
        orders.edit().clear().commit();
        facilities.edit().clear().commit();
        medReviews.edit().clear().commit();
        alarms.edit().clear().commit();
        // Removes every file in the app's private files directory, including ones written through
        // getFileOutput.
        String[] files = context.fileList();
        for(int i = 0; i < files.length; i++) {
            context.deleteFile(files[i]);
        }
    }

    FileInputStream getFileInput(String fileName) {
        FileInputStream fis = null;
        try {
            // Returns null when the file does not exist, so callers must check before reading.
            fis = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {

        }
        return fis;

    }

    File getFile(String fileName) {
        // Only builds the path; the file may not exist yet.
        return context.getFileStreamPath(fileName);

    }

    FileOutputStream getFileOutput(String fileName) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing content; null is returned if the file cannot be
            // opened.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {

        }
        return fos;

    }
    void saveSession(Session session) {
        // Key s in the session file; loadSession reads the same key and returns null when nothing
        // is stored.
        main.edit().putString("s", serialize(session)).commit();
    }

    Session loadSession() {
        return deserialize(main.getString("s", null));
    }

    void savePatients(TimedList<Patient> records) {
        patients.edit().putString("p", serialize(records)).commit();
    }

    TimedList<Patient> loadPatients() {
        return deserializeL(patients.getString("p", null));
    }

    void savePatientDetailed(TimedList<Patient.Detailed> records) {
        // Key d keeps the detailed records apart from the Patient list stored under p in the same
        // file.
        patients.edit().putString("d", serialize(records)).commit();
    }

    TimedList<Patient.Detailed> loadPatientDetailed() {
        return deserializeL(patients.getString("d", null));
    }

    void saveDrugs(TimedObject<DrugHomeContext> records) {
        drugs.edit().putString("p", serialize(records)).commit();
    }

    TimedObject<DrugHomeContext> loadDrugs() {
        return deserializeO(drugs.getString("p", null));
    }

    void savePharmacies(TimedList<Pharmacy> records) {
        pharmacies.edit().putString("p", serialize(records)).commit();
    }

    TimedList<Pharmacy> loadPharmacies() {
        return deserializeL(pharmacies.getString("p", null));
    }

    void saveOrders(TimedObject<OrdersContext> ordersContext) {
        orders.edit().putString("p", serialize(ordersContext)).commit();
    }

    TimedObject<OrdersContext> loadOrders() {
        return deserializeO(orders.getString("p", null));
    }

    void saveDeliveryOrders(TimedObject<DeliveryOrdersContext> deliveryOrdersContext) {
        // Delivery orders share the orders file with orders, under key d instead of p.
        orders.edit().putString("d", serialize(deliveryOrdersContext)).commit();
    }

    TimedObject<DeliveryOrdersContext> loadDeliveryOrders() {
        return deserializeO(orders.getString("d", null));
    }

    TimedList<Facility> loadFacilities() {
        return deserializeL(facilities.getString("p", null));
    }

    void saveFacilities(TimedList<Facility> records) {
        facilities.edit().putString("p", serialize(records)).commit();
    }
    public void saveAlarm(List<MedicationAlarm> medicationAlarms){
        TimedList<MedicationAlarm> medicationAlarmTimedList = new TimedList<>();
        // Alarms are wrapped in a TimedList so they go through the same serializer as the other
        // lists.
        medicationAlarmTimedList.set(medicationAlarms);
        alarms.edit().putString("a", serialize(medicationAlarmTimedList)).commit();
    }

    public ArrayList<MedicationAlarm> loadAlarms(){
        TimedList<MedicationAlarm> medicationAlarms = deserializeL(alarms.getString("a", null));
        // Returns the stored list, or a new empty list when nothing is stored and the TimedList
        // has no list.
        return (medicationAlarms.list!=null) ? ((medicationAlarms!=null)? medicationAlarms.list: new ArrayList<MedicationAlarm>()) : new ArrayList<MedicationAlarm>() ;
    }

    public MedicationAlarm deleteAlarm(MedicationAlarm medicationAlarm){
        TimedList<MedicationAlarm> medicationAlarms = deserializeL(alarms.getString("a", null));
        if(medicationAlarms==null){
            medicationAlarms=new TimedList<MedicationAlarm>();
        }
        // The whole list is read, changed and written back, and the argument is returned as given.
        medicationAlarms.remove(medicationAlarm);
        alarms.edit().putString("a", serialize(medicationAlarms)).commit();
        return medicationAlarm;

    }

    public MedicationAlarm deleteAlarm(int position){
        TimedList<MedicationAlarm> medicationAlarms = deserializeL(alarms.getString("a", null));
        if(medicationAlarms==null){
            medicationAlarms=new TimedList<MedicationAlarm>();
        }
        // A position outside 0 to size minus 1 makes get throw before anything is rewritten.
        MedicationAlarm medicationAlarm  = medicationAlarms.list.get(position);
        medicationAlarms.remove(medicationAlarm);
        alarms.edit().putString("a", serialize(medicationAlarms)).commit();
        return medicationAlarm;

    }
    TimedObject<MedReviewContext> loadMedReviews() {
        return deserializeO(medReviews.getString("p", null));
    }

    void saveMedReviews(TimedObject<MedReviewContext> records) {
        medReviews.edit().putString("p", serialize(records)).commit();
    }

    // Stores a parcelable as Base64-encoded parcel bytes.
    private static String serialize(Object parcelable) {
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name before the object's data, and readParcelable uses
        // it to rebuild the object.
        parcel.writeParcelable((Parcelable) parcelable, 0);
        byte[] bytes = parcel.marshall();

        parcel.recycle();

        // Flag 0 is Base64.DEFAULT, the same flag that decode uses below.
        return Base64.encodeToString(bytes, 0);
    }

    private static <P extends Parcelable> TimedList<P> deserializeL(String data) {
        // A null result from a missing or unreadable value becomes an empty list.
        TimedList<P> result = deserialize(data);
        if (result == null) {
            result = new TimedList<>();
        }
        return result;
    }

    private static <P extends Parcelable> TimedObject<P> deserializeO(String data) {
        TimedObject<P> result = null;
        try{
            // The catch also covers a stored value of another type, whose cast to TimedObject
            // fails here, so the caller still gets an empty object.
            result = deserialize(data);
        }catch(Exception e){

        }
        if (result == null) {
            result = new TimedObject<>();
        }
        return result;
    }

    private static <P> P deserialize(String data) {
        P result = null;
        Parcel parcel = Parcel.obtain();

        try {
            // Null or empty data skips decoding and returns null.
            if (!TextUtils.isEmpty(data)) {
                byte[] bytes = Base64.decode(data, 0);

                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data; it must be reset to 0, or
                // readParcelable would read nothing.
                parcel.setDataPosition(0);

                // The app's class loader lets the class names written by serialize resolve to the
                // app's model classes.
                result = parcel.readParcelable(Storage.class.getClassLoader());
            }
        }
        catch (Exception e) {
        }
        finally {
            // Recycling in finally returns the parcel to the pool even when decoding throws.
            parcel.recycle();
        }

        return result;
    }
}
