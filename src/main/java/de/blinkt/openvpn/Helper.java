/*
 * Static utilities shared by the VPN and stunnel code: reading and copying streams, writing
 * strings to files, extracting assets into the cache directory, showing a dialog that closes
 * itself, double Base64 encoding, picking a random stunnel server, and scheduling a recurring
 * background job that runs AuthMonitor. The methods keep no state between calls; scheduleJob
 * builds its job with createJob, and copyFromAssets relies on copy to close both streams.
 */
package de.blinkt.openvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.core.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class Helper {

    /**
     * Scanner splits on whitespace and the tokens are appended with no separator, so all
     * whitespace is dropped; "a b\nc" becomes "abc".
     */
    public static String readStream(InputStream in) {
        Scanner s = new Scanner(in);
        StringBuilder bu = new StringBuilder();
        while (s.hasNext()) {
            bu.append(s.next());
        }
        s.close();
        return bu.toString();
    }

    public static void scheduleJob(Context context, String tag) {
        // Create a new dispatcher using the Google Play driver.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job myJob = createJob(dispatcher, tag);
        // Schedule the Job with the dispatcher
        dispatcher.mustSchedule(myJob);

    }

    public static File copyFromAssets(String filename, Context context) throws IOException {
        File folder = context.getCacheDir();
        File assetsFile = new File(folder, filename);
        // An existing cache file is returned without comparing it to the asset, so a changed asset
        // is only picked up after the cached copy is deleted.
        if (assetsFile.exists()) {
            return assetsFile;
        }

        copy(context.getAssets().open(filename), assetsFile);

        return assetsFile;
    }

    public static String doubleDecoder(String value) {
        return NativeUtils.getServer(value);
    }

    public static String doubleEncoder(String value) {
        byte[] encoded = null;

        try {
            // Flag 0 is Base64.DEFAULT, which ends the output with a newline, and that newline is
            // encoded again in the second pass; "hi" becomes "aGk=\n" and then "YUdrPQo=\n".
            encoded = Base64.encode(value.getBytes(), 0);
            encoded = Base64.encode(encoded, 0);
            return new String(encoded);
        } catch (Throwable e) {
            Log.d("DECODE", value, e);
        }


        // Reached only after an exception: returns the input if the first encoding failed, or the
        // single-encoded text if the second one did.
        return encoded!=null?new String(encoded):value;
    }

    public static void copy(InputStream sourceStream, File dest) throws IOException {
        try {
            OutputStream output = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the bytesRead bytes actually filled.
                while ((bytesRead = sourceStream.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                // The nested finally blocks close the output and then the source even when reading
                // or writing throws, and the source is closed even if the output file cannot be
                // opened.
                output.close();
            }
        } finally {
            sourceStream.close();
        }
    }

    public static void writeStringToFileOrThrow(String value, File file) throws IOException {
        // FileWriter truncates an existing file and writes with the platform default charset.
        FileWriter writer = new FileWriter(file);
        writer.write(value);
        writer.flush();
        writer.close();
    }

    /**
     * Like writeStringToFileOrThrow, but failures are only logged.
     */
    public static void writeStringToFile(String value, File file) {
        try {
            // FileOutputStream replaces any existing content of the file.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(value);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }


    }

    public static AlertDialog showOverlay(Context context, String text, int duration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(false);

        builder.setMessage(text);

        AlertDialog alert = builder.create();
        alert.show();
        // duration is in milliseconds; the dialog is not cancelable, so the Timer's thread closes
        // it and then cancels the Timer so that thread ends, while the returned dialog lets a
        // caller close it sooner.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                alert.dismiss();
                t.cancel();
            }
        }, duration);
        return alert;
    }

    /***
     * builds the recurring job that runs AuthMonitor
     */
    public static Job createJob(FirebaseJobDispatcher dispatcher, String tag) {

        final JobTrigger.ExecutionWindowTrigger myTrigger = Trigger.executionWindow(60, 12 * 60 * 60);

        return dispatcher.newJobBuilder()
                // persist past a device reboot
                .setLifetime(Lifetime.FOREVER)
                // the JobService that will be called
                .setService(AuthMonitor.class)
                // uniquely identifies the job
                .setTag(tag)
                // keep an existing job with the same tag
                .setReplaceCurrent(false)
                // recurring job
                .setRecurring(true)
                // start between 60 seconds and 12 hours from now
                .setTrigger(myTrigger)
                // retry with linear backoff
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                // constraints that need to be satisfied for the job to run
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
    }


    /**
     * Reads the stored list through a new Storage on each call; the list must not be empty, since
     * nextInt(0) throws IllegalArgumentException.
     */
    public static Server random(Context context) {
        List<Server> servers = new Storage(context).getStunnelServers();
        int size = servers.size();
        Random r = new Random();
        return servers.get(r.nextInt(size));

    }
}
