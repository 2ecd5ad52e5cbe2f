/*
 * Fetches the signed-in user's timetable and shows on every home-screen widget either a login
 * prompt, a "no appointments" note, or the next appointment still ahead today, with its time and a
 * count. onUpdate checks for a stored user through Helper, then getTimetable enqueues an
 * asynchronous Retrofit request using the stored token. On a 401 it requests a token refresh,
 * stores the new token and repeats the timetable request once. Successful responses are filtered
 * by getTodaysAppointments, sorted by start time and drawn through updateAppWidget, while most
 * error statuses put the widgets into the login state. The one-element int array aptToday is a
 * counter that the anonymous callbacks can change.
 */
package alb.ionian.dentem;

import alb.ionian.dentem.activity.SplashActivity;
import alb.ionian.dentem.event.response.TimetableResponse;
import alb.ionian.dentem.event.response.TokenResponse;
import alb.ionian.dentem.models.agenda.Appointment;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementation of App Widget functionality.
 */
public class DentemWidgetProvider extends AppWidgetProvider {

    /**
     * Chooses one of three layouts: main false shows only the login text, main true with appCount
     * above zero shows the appointment content, and main true with appCount zero shows the
     * no-appointments note. appCount is written as text through "" + appCount, so 3 displays as
     * "3".
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, String patientName,
                                String appTime,int appCount,boolean main,int aptToday) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dentem_widget);


                // Tapping anywhere on the widget opens SplashActivity. With request code 0, every
                // widget instance reuses one equal PendingIntent (immutable, as Android 12+ requires).
                views.setOnClickPendingIntent(R.id.widget_container,
                        PendingIntent.getActivity(context,0,new Intent(context,SplashActivity.class),PendingIntent.FLAG_IMMUTABLE));


        // Hiding content and no_appointments leaves the prompt as the only visible part, whatever
        // the widget showed before.
        if (main == false){
                views.setViewVisibility(R.id.login_text,View.VISIBLE);
                views.setViewVisibility(R.id.content,View.GONE);
                views.setViewVisibility(R.id.no_appointments,View.GONE);
        }else{
            // Both containers inside content are made visible again here, so a widget that was
            // earlier in another state shows its appointment rows.
            if (appCount > 0){
                views.setViewVisibility(R.id.content,View.VISIBLE);
                views.setViewVisibility(R.id.name_container,View.VISIBLE);
                views.setViewVisibility(R.id.next_apt_container,View.VISIBLE);
                views.setViewVisibility(R.id.no_appointments,View.GONE);
                views.setViewVisibility(R.id.login_text,View.GONE);
                // patientName must not be null in this branch because equals is called on it.
                // Callers pass "" when the appointment has no full name, which selects the flipper
                // without a patient row.
                if (patientName.equals("")){
                    views.setViewVisibility(R.id.no_patient_viewflipper,View.VISIBLE);
                    views.setViewVisibility(R.id.with_patient_viewflipper,View.GONE);
                    views.setTextViewText(R.id.apt_today2, "" + appCount);
                    views.setTextViewText(R.id.nextApTime2, appTime);
                }else{
                    views.setViewVisibility(R.id.no_patient_viewflipper,View.GONE);
                    views.setViewVisibility(R.id.with_patient_viewflipper,View.VISIBLE);
                    views.setTextViewText(R.id.patientName, patientName);
                    views.setTextViewText(R.id.apt_today, "" + appCount);
                    views.setTextViewText(R.id.nextApTime, appTime);
                }
            }else{
                views.setViewVisibility(R.id.no_appointments,View.VISIBLE);
                views.setViewVisibility(R.id.content,View.GONE);
                views.setViewVisibility(R.id.login_text,View.GONE);
            }
        }


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * When a user with an id is stored, the widgets are redrawn only later from the network
     * callback and keep their current views until then. With no user, or a user without an id,
     * every widget goes to the login state at once.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
            int[] aptToday = {0};
        // getUser is called again for each check and once more for the id; the nesting keeps
        // getUserId from running on a null user.
        if (Helper.getInstance().getUser(context) != null){
        if (Helper.getInstance().getUser(context).getUserId() != null){
        getTimetable(context, Helper.getInstance().getUser(context).getUserId(), appWidgetManager, appWidgetIds, aptToday);}
        else{
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
            }
        }
        }else{
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
            }
        }
    }



    /**
     * Every parameter the callbacks read is final so the anonymous Callback classes can capture
     * it. staffId is the stored user's id and is sent unchanged to getTimeTable, both here and in
     * the retry after a token refresh.
     */
    public void getTimetable(Context context, String staffId,  final AppWidgetManager appWidgetManager,final int[] appWidgetIds,final int[] aptToday){
        Callback<TimetableResponse> callback = new Callback<TimetableResponse>() {
            @Override
            public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> response) {
                // Logs only the HTTP status, at error level, for every timetable response,
                // including successful ones.
                Log.e("WidgetResponse", " " + response.code());
                if (response.isSuccessful()) {
                    // The list holds only appointments still to come today, while aptToday[0]
                    // counts every appointment dated today, past ones included.
                    final ArrayList<Appointment> appointments = getTodaysAppointments(response,aptToday);
                    // Sorts ascending by start time so index 0 is the next appointment: starts at
                    // 10:30 and 09:15 sort as 09:15 then 10:30. The long values are compared
                    // directly and never cast to int, so far-apart times keep the right sign.
                    Collections.sort(appointments, new Comparator<Appointment>() {
                        @Override
                        public int compare(Appointment o1, Appointment o2) {
                            if (o1.getStartDate().getTime() < o2.getStartDate().getTime()) {
                                return -1;
                            }
                            if (o1.getStartDate().getTime() == o2.getStartDate().getTime()) {
                                return 0;
                            }
                            return 1;
                        }
                    });
                    // Every widget id gets the same result. The count passed is
                    // appointments.size(), the remaining appointments, and not aptToday[0].
                    for (int appWidgetId : appWidgetIds) {
                        Calendar calendar = Calendar.getInstance();
                        if (appointments.size() ==0){
                            updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,true,aptToday[0]);
                        }else if (appointments.get(0).getFullName() != null){
                            // A fresh Calendar per widget is set to the first appointment's start
                            // and formatted by Utils.getWidgetTime for the time text.
                            calendar.setTimeInMillis(appointments.get(0).getStartDate().getTime());
                            updateAppWidget(context, appWidgetManager, appWidgetId, appointments.get(0).getFullName(), Utils.getWidgetTime(calendar), appointments.size(),true,aptToday[0]);
                        }else{
                            calendar.setTimeInMillis(appointments.get(0).getStartDate().getTime());
                            updateAppWidget(context, appWidgetManager, appWidgetId, "", Utils.getWidgetTime(calendar), appointments.size(),true,aptToday[0]);
                        }
                    }
                } else {
                    // A 401 leads to one refresh attempt that sends the current stored token;
                    // other statuses go straight to the login state.
                    if (response.code() == 401) {
                        createRefreshTokenCall(context).enqueue(new Callback<TokenResponse>() {
                            @Override
                            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                                // The new token is saved only when the body and its token are both
                                // non-null. Otherwise the retry below still runs, using the token
                                // already stored.
                                if (response.code() == 200) {
                                    if (response.body() != null) {
                                        if (response.body().getToken() != null) {
                                            Helper.getInstance().setToken(context, response.body().getToken());
                                        }
                                    }
                                    // The retry callback repeats the first callback's rendering. A
                                    // second 401 here does not refresh again, so a refresh that
                                    // keeps failing cannot loop.
                                    Callback<TimetableResponse> cb = new Callback<TimetableResponse>() {
                                        @Override
                                        public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> response) {
                                            Log.e("WidgetResponseToken", " " + response.code());
                                            if (response.isSuccessful()) {
                                                final ArrayList<Appointment> appointments = getTodaysAppointments(response,aptToday);
                                                Collections.sort(appointments, new Comparator<Appointment>() {
                                                    @Override
                                                    public int compare(Appointment o1, Appointment o2) {
                                                        if (o1.getStartDate().getTime() < o2.getStartDate().getTime()) {
                                                            return -1;
                                                        }
                                                        if (o1.getStartDate().getTime() == o2.getStartDate().getTime()) {
                                                            return 0;
                                                        }
                                                        return 1;
                                                    }
                                                });
                                                for (int appWidgetId : appWidgetIds) {
                                                    Calendar calendar = Calendar.getInstance();
                                                    if (appointments.size() ==0){
                                                        updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,true,aptToday[0]);
                                                    }else if (appointments.get(0).getFullName() != null){
                                                        calendar.setTimeInMillis(appointments.get(0).getStartDate().getTime());
                                                        updateAppWidget(context, appWidgetManager, appWidgetId, appointments.get(0).getFullName(), Utils.getWidgetTime(calendar), appointments.size(),true,aptToday[0]);
                                                    }else{
                                                        calendar.setTimeInMillis(appointments.get(0).getStartDate().getTime());
                                                        updateAppWidget(context, appWidgetManager, appWidgetId, "", Utils.getWidgetTime(calendar), appointments.size(),true,aptToday[0]);
                                                    }
                                                }
                                            } else {
                                                // Every non-successful status on the retry, 401, 400
                                                // or any other, ends in the login state.
                                                if (response.code() == 401) {
                                                    for (int appWidgetId : appWidgetIds) {
                                                        updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                                                    }
                                                } else if (response.code() == 400) {
                                                    for (int appWidgetId : appWidgetIds) {
                                                        updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                                                    }
                                                } else {
                                                    for (int appWidgetId : appWidgetIds) {
                                                        updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<TimetableResponse> call, Throwable t) {
                                        }
                                    };
                                    // The token is read from Helper again after setToken, so the
                                    // retry carries the refreshed token whenever one was stored.
                                    Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getTimeTable(staffId).enqueue(cb);
                                } else if (response.code() == 400) {
                                    for (int appWidgetId : appWidgetIds) {
                                            updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                                    }
                                } else {
                                    for (int appWidgetId : appWidgetIds) {
                                            updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                                    }
                                }
                                if (response.code() == 404) {
                                    if (response.message() != null){
                                    if (response.message().equals("Not Found")){
                                        for (int appWidgetId : appWidgetIds) {
                                            updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                                        }
                                    }}
                                }
                            }

                            @Override
                            public void onFailure(Call<TokenResponse> call, Throwable t) {
                                // If the refresh request itself fails at network level, the
                                // widgets fall back to the login state.
                                for (int appWidgetId : appWidgetIds) {
                                    updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                                }
                            }
                        });
                    } else if (response.code() == 400) {
                        for (int appWidgetId : appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                        }
                    } else {
                        for (int appWidgetId : appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, appWidgetId,"","", 0,false,aptToday[0]);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<TimetableResponse> call, Throwable t) {
                // A network failure of the first request leaves the widget views unchanged and
                // only reports false to incrementWidgetCalls.
                Helper.getInstance().incrementWidgetCalls(context, false);
            }
        };
        // enqueue returns at once. The callbacks run later, so onUpdate finishes before any widget
        // is redrawn.
        Helper.getInstance().createNetworkInterface(Helper.getInstance().getToken(context)).getTimeTable(staffId).enqueue(callback);
    }

    /**
     * The same stored token authenticates the client and is also passed as the refreshToken
     * argument.
     */
    private Call<TokenResponse> createRefreshTokenCall(Context context) {
        String token = Helper.getInstance().getToken(context);
        return Helper.getInstance().createNetworkInterface(token).refreshToken(token);
    }

    /**
     * Uses the device's default calendar. An appointment counts as today when year, month and day
     * of month match now, and it is kept only when its hour and minute are strictly later. With
     * now at 14:30 and appointments today at 14:30 and 15:00, aptToday[0] rises by 2 and only
     * 15:00 is returned. A null body, null list or null start date adds nothing.
     */
    private ArrayList<Appointment> getTodaysAppointments(Response<TimetableResponse> response,int[] aptToday){
        ArrayList<Appointment> appointments = new ArrayList<>();
        if (response.body() != null){
            if (response.body().getAppointments() != null){
                for (Appointment appointment : response.body().getAppointments()){
                    if (appointment.getStartDate() != null){
                        // A new Calendar per appointment, along with a fresh "now", keeps each
                        // comparison separate from the previous iteration.
                        final Calendar appointmentDate = Calendar.getInstance();
                        appointmentDate.setTimeInMillis(appointment.getStartDate().getTime());
                        final Calendar now = Calendar.getInstance();
                        if (now.get(Calendar.YEAR) == appointmentDate.get(Calendar.YEAR)
                                && now.get(Calendar.MONTH) == appointmentDate.get(Calendar.MONTH)
                                && now.get(Calendar.DATE) == appointmentDate.get(Calendar.DATE)){
                            // Seconds are ignored, so an appointment in the current minute is
                            // treated as already started.
                            if (now.get(Calendar.HOUR_OF_DAY) < appointmentDate.get(Calendar.HOUR_OF_DAY)
                            || (now.get(Calendar.HOUR_OF_DAY) == appointmentDate.get(Calendar.HOUR_OF_DAY)
                                    && now.get(Calendar.MINUTE) < appointmentDate.get(Calendar.MINUTE))){
                                appointments.add(appointment);
                            }
                            // Counted outside the time check, so appointments earlier today raise
                            // aptToday[0] even though they are not returned.
                            aptToday[0]++;

                        }
                    }
                }
            }
        }
        return appointments;
    }

    /**
     * Only logs that the first widget instance was added; no state is set up here.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        Log.e("WIDGET", "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled

    }
}
