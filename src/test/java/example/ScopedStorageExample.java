/*
 * Runs the Dart side's calls on "android11file" through ScopedStoragePlugin in one pass: it
 * registers the documents provider, creates the other app's folder and attaches the plugin to a
 * messenger and an activity. It then checks the grant, answers the folder picker and checks the
 * grant again. Last, it writes, reads and deletes files below that folder, printing every reply.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import common.BinaryMessenger;
import embedding.ActivityPluginBinding;
import externalstorage.ExternalStorageProvider;
import plugins.FlutterPlugin.FlutterPluginBinding;
import scopedstorage.ScopedStoragePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Does the Flutter host's part for ScopedStoragePlugin and sends the Dart side's calls on
 * "android11file", printing each reply. Run: mvn -B test -Dtest=ScopedStorageExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScopedStorageExample {
    private static final String PACKAGE = "com.example.other";
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Test
    public void run() {
        // The picker's initial URI and the later document calls use this authority, and
        // ExternalStorageProvider answers them from real files.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
        // The other app's folder, as on a device that has that app.
        new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE).mkdirs();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
        ScopedStoragePlugin plugin = new ScopedStoragePlugin();
        // Both attachments must come before any send: until the engine binding sets the handler,
        // the messenger replies NOT_IMPLEMENTED, and the activity binding is where the picker
        // starts and its result arrives.
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(activityBinding);

        send("isGrantAndroidData", PACKAGE);
        send("startForRoot", PACKAGE);
        // The user picks the folder the picker was opened on.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The result's tree URI is rebuilt from the initial URI's authority and tree document id,
        // so the grant covers exactly the folder the picker opened on.
        Uri initialUri = picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        Intent data = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                initialUri.getAuthority(), DocumentsContract.getTreeDocumentId(initialUri)));
        // Without the persistable flag, the result's read and write grant could not be kept past
        // this result.
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The binding hands the result to every listener the plugin added, and the request code
        // must match the one the picker was started with.
        activityBinding.onActivityResult(picker.requestCode, Activity.RESULT_OK, data);
        send("isGrantAndroidData", PACKAGE);

        String dir = "/" + PACKAGE + "/files/notes";
        send("write", new ArrayList<>(Arrays.asList(dir, "note.txt", "hello", "text/plain")));
        send("read", new ArrayList<>(Arrays.asList(dir, "note.txt")));
        send("write_byte", new ArrayList<>(Arrays.asList(dir, "data.bin", new byte[] {1, 2, 3}, "application/octet-stream")));
        send("read_byte", new ArrayList<>(Arrays.asList(dir, "data.bin")));
        send("delete", new ArrayList<>(Arrays.asList(dir, "note.txt")));
        // Reading the deleted file shows the reply for a file that is missing.
        send("read", new ArrayList<>(Arrays.asList(dir, "note.txt")));
    }

    private void send(String method, Object arguments) {
        Object reply = messenger.send("android11file", method, arguments);
        // A byte[] reply is printed through Arrays.toString so its values show.
        System.out.println("\n" + method + " -> "
                + (reply instanceof byte[] ? Arrays.toString((byte[]) reply) : reply));
    }
}
