/*
 * Background task that switches or reads the motion detector of one or more cameras over HTTP and
 * then refreshes the home screen widget. It is executed with camera ids. On the worker thread,
 * runRequests loads each camera's host, port, credentials and sensitivity from default shared
 * preferences under keys ending in the id. It then calls requestMotionState, which either posts
 * new settings or fetches the status page, and reads the checkbox state from the reply. The ids
 * are kept in cameraIds so that updateWidgets, on the UI thread, can match each result to its
 * camera by index.
 */
package by.draralor.grabber.mix.dlink;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import by.draralor.grabber.mix.DlinkMotionWidget;
import by.draralor.grabber.mix.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DlinkControlTask extends AsyncTask<Object, Void, Boolean[]> {

    /**
     * True enables the detector and false disables it. Null only reads the current state with a
     * GET and also turns off retries.
     */
    protected Boolean targetState;

    protected Context context;

    /**
     * Set by runRequests and read by updateWidgets, so runRequests must run first; the result at
     * index i belongs to cameraIds[i].
     */
    protected Object[] cameraIds;

    public DlinkControlTask(Context c, Boolean state) {
        context = c;
        targetState = state;
    }

    @Override
    protected Boolean[] doInBackground(Object... ids) {
        return runRequests(ids);
    }


    /**
     * A null array or context only produces an error toast. For each entry a fresh widget layout
     * is built, and a non-null state is saved under "dlink.state" plus the id before the icon is
     * chosen; a null entry leaves the layout's default icon. Every pass pushes its views to all
     * DlinkMotionWidget instances, so the views of the last camera in the array are what remains.
     * Any exception is logged and swallowed.
     */
    protected void updateWidgets(Boolean[] result){
        try{

            super.onPostExecute(result);
            if (context == null || result == null) {
                Toast.makeText(context,"The motion detectors states can not be updated", Toast.LENGTH_SHORT).show();
                return;
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            for (int i = 0; i < result.length; i++) {
                Boolean isOn = result[i];
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                DlinkMotionWidget.setButtonClick(context, views);
                // A missing name yields an empty string, so the toast starts directly with the
                // message text.
                String camName = preferences.getString("dlink.came_name" + cameraIds[i], "");
                if (isOn != null) {
                    SharedPreferences.Editor edit= preferences.edit();
                    edit.putBoolean("dlink.state"+ cameraIds[i],isOn);
                    edit.commit();


                    if (isOn){
                        Log.i("ControlDlinkTask", "enabled detector");
                        Toast.makeText(context, camName + " the motion detector is enabled", Toast.LENGTH_SHORT).show();
                        views.setImageViewResource(R.id.imageButtonEnable, R.drawable.enable);
                    }else{
                        Log.i("ControlDlinkTask", "disabled detector");
                        Toast.makeText(context, camName + " the motion detector is disabled", Toast.LENGTH_SHORT).show();
                        views.setImageViewResource(R.id.imageButtonEnable, R.drawable.disable);
                    }
                } else {
                    Log.i("ControlDlinkTask", "can not get state");
                }
                ComponentName thisWidget = new ComponentName(context, DlinkMotionWidget.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.updateAppWidget(thisWidget, views);
            }
        }catch (Exception e){
            Log.e("ControlDlinkTask","onPostExecute: "+e.toString());
        }
    }

    @Override
    protected void onPostExecute(Boolean[] result) {
        updateWidgets(result);
    }

    /**
     * Returns null for a null or empty id list. Otherwise the array has one entry per id, left
     * null where the host is too short or every request failed. An exception partway through is
     * logged, and the partly filled array is returned.
     */
    protected Boolean[] runRequests(Object... ids){
        Boolean[] result = null;
        try {
            if (ids == null || ids.length <= 0) {
                return result;
            }
            cameraIds = ids;

            result = new Boolean[ids.length];
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            Boolean enableScheduler = preferences.getBoolean("enable_scheduler", false);
            int flags = 0;
            // Stored times are epoch milliseconds, of which only the time of day in the default
            // time zone is sent, so a missing value (0) becomes the local time at the epoch.
            String timeFrom = new SimpleDateFormat("HH:mm:ss").format(new Date(preferences.getLong("time_from",0)));
            String timeTo = new SimpleDateFormat("HH:mm:ss").format(new Date(preferences.getLong("time_to",0)));

            if( enableScheduler ) {
                // Days are stored as one string of integers joined by a fixed separator, and bit v
                // of flags marks day v. Example: stored days 1 and 3 give (1<<1)|(1<<3) = 10. No
                // stored days sets all seven low bits (127), and with the scheduler off flags
                // stays 0.
                String[] arr = splitList(preferences.getString("sc_cron_days", ""));
                List<String> list = Arrays.asList(arr);
                if (list != null && !list.isEmpty()) {
                    // one bit per selected day
                    for (String chunk : list) {
                        // A non-numeric chunk throws here, which ends the whole run through the
                        // outer catch with every result still null.
                        int v = Integer.parseInt(chunk);
                        flags = flags | (1 << v);
                    }
                }else{
                    flags = 0b1111111;
                }
            }

            for( int i = 0; i < ids.length; i++ ) {
                String host = preferences.getString("dlink.host"+ cameraIds[i], "");
                String port = preferences.getString("dlink.port"+ cameraIds[i], "80");
                String user = preferences.getString("dlink.user"+ cameraIds[i], "");
                String password = preferences.getString("dlink.password"+ cameraIds[i], "");
                String sensivity = preferences.getString("dlink.sensitivity"+ cameraIds[i], "90");
                // Hosts of five characters or fewer count as unset and get no request.
                if (host != null && host.length() > 5) {
                    // An empty stored sensitivity or port falls back to the same defaults used for
                    // missing keys.
                    if (sensivity == null || sensivity.length() == 0)
                        sensivity = "90";

                    if (port == null || port.length() == 0)
                        port = "80";

                    String url;
                    if (host.startsWith("http"))
                        url = host + ":" + port;
                    else
                        url = "http://" + host + ":" + port;

                    result[i] = requestMotionState(url, user, password, targetState, sensivity, enableScheduler, flags, timeFrom, timeTo);

                    // A failed change is retried after two-minute pauses up to 15 more times, so
                    // one camera can hold this worker for about thirty minutes. A read-only
                    // request is never retried, and an interrupted sleep is logged before the
                    // retry goes ahead anyway.
                    int retryCount = 1;
                    while (result[i] == null && retryCount <= 15) {
                        if( targetState == null )
                            break;

                        try {
                            Thread.sleep(120000);
                        } catch (InterruptedException e) {
                            Log.e("ControlDlinkTask", e.toString());
                        }
                        // The first retry is not logged; only the second and later ones are.
                        if (retryCount > 1) {
                            Log.e("ControlDlinkTask", "send additional request " + retryCount);
                        }
                        retryCount++;
                        result[i] = requestMotionState(url, user, password, targetState, sensivity, enableScheduler, flags, timeFrom, timeTo);
                    }
                }else{
                    result[i] = null;
                }

            }
            return result;
        } catch (Exception e) {
            Log.e("ControlDlinkTask", "doInBackground: " + e.getMessage());
        }
        return result;
    }

    /**
     * Null or empty input gives an empty array, which makes the caller fall back to all seven
     * days.
     */
    public String[] splitList(String string) {
        return string != null && !"".equals(string) ? string.split("OV=I=XseparatorX=I=VO") : new String[0];
    }

    /**
     * Returns the checkbox state read from the camera's reply page. It returns null if the url,
     * user or password is missing, if the page has no MotionDetectionEnable field, or if an
     * IOException occurs.
     */
    private Boolean requestMotionState(String url, String user, String password, Boolean targetState, String sensivity, boolean enableScheduler, int flags, String timeFrom, String timeTo) {
        if (url == null || url.length() <= 0 || user == null || password == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            // Built from the base address before a path is appended, so the referer always names
            // wizard.htm on the same host and port.
            String referer = url + "/wizard.htm";
            if (targetState != null)
                url += "/setSystemMotion";
            else
                url += "/motion.htm";

            // Adds the scheme to both url and referer only when neither http: nor https: appears
            // in url.
            if (url.indexOf("http:") == -1 && url.indexOf("https:") == -1) {
                url = "http://" + url;
                referer = "http://" + referer;
            }

            // HTTP Basic credentials, which are user:password in Base64 without line breaks.
            String encoded = new String(Base64.encode((user + ":" + password).getBytes(), Base64.NO_WRAP));
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(10000/*миллисекунд*/);
            connection.setConnectTimeout(15000 /*миллисекунд*/);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Referer", referer);
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Content-Language", "	en-US");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
            connection.setRequestProperty("Authorization", "Basic " + encoded);
            connection.setUseCaches(false);

            String s = "";
            if (targetState != null) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // Sensitivity and schedule mode are sent only when enabling, and the start and
                // stop times only when enabling with the scheduler on; the day mask is always
                // sent. Example: enabling with the scheduler off and sensitivity 90 sends
                // MotionDetectionEnable=1, MotionDetectionSensitivity=90,
                // MotionDetectionScheduleMode=0 and MotionDetectionScheduleDay=0.
                String data =
                        "ReplySuccessPage=" + URLEncoder.encode("motion.htm", "UTF-8") +
                                "&ReplyErrorPage=" + URLEncoder.encode("motion.htm", "UTF-8") +
                                "&MotionDetectionEnable=" + URLEncoder.encode((targetState ? "1" : "0"), "UTF-8") +
                                (targetState ? "&MotionDetectionSensitivity=" + URLEncoder.encode(sensivity, "UTF-8") : "") +
                                ((targetState ? "&MotionDetectionScheduleMode=" + URLEncoder.encode((enableScheduler ? "1" : "0"), "UTF-8") : "")) +
                                ((targetState && enableScheduler ? "&MotionDetectionScheduleTimeStart=" + URLEncoder.encode(timeFrom, "UTF-8") : "")) +
                                ((targetState && enableScheduler ? "&MotionDetectionScheduleTimeStop=" + URLEncoder.encode(timeTo, "UTF-8") : "")) +
                                "&MotionDetectionScheduleDay=" + URLEncoder.encode(String.valueOf(flags), "UTF-8") +
                                "&ConfigSystemMotion=" + URLEncoder.encode("Save", "UTF-8");

                // writeBytes keeps only the low byte of each char, which is enough because every
                // value in the body has been URL-encoded to ASCII.
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                writer.writeBytes(data);
                writer.flush();
                writer.close();
            } else {
                connection.setRequestMethod("GET");
            }


            connection.connect();
            InputStream is = connection.getInputStream();
            String encoding = connection.getContentEncoding();

            InputStream wrapped = null;
            // Gzip was requested above, so a gzip reply is unwrapped here, and any other encoding
            // is read as it comes.
            if ("gzip".equals(encoding)) {
                wrapped = new GZIPInputStream(is);
            } else {
                wrapped = is;
            }

            // Lines are joined without separators, and the tag search below does not depend on
            // line breaks.
            BufferedReader rd = new BufferedReader(new InputStreamReader(wrapped));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            s = sb.toString();

            // the detector state is read from the checkbox tag of the returned page
            int p = s.indexOf("name=MotionDetectionEnable");
            // Example: from a tag such as name=MotionDetectionEnable checked>, the slice up to the
            // next > contains checked, which gives true; a tag without checked gives false.
            if (p != -1) {
                s = s.substring(p);
                int ed = s.indexOf(">");
                s = s.substring(0, ed);
                Log.i("ControlDlinkTask", s);
                return s.indexOf("checked") != -1;
            }
        } catch (IOException e) {
            Log.e("ControlDlinkTask", "dlinkEnableDetectorDetector: "+e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so the connection is always released.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

}
