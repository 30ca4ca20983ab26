/*
 * Drives ScopedStoragePlugin through the messenger on "android11file", the way the Dart side calls
 * it. Before each test, attach registers the documents provider, creates the other app's folder
 * under Android/data and attaches a new plugin to both bindings. The tests cover the picker grant,
 * also after the activity is recreated, and writing, reading and deleting below that folder. They
 * also cover the replies for missing files, unknown methods and results that don't apply.
 */
package scopedstorage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ScopedStoragePluginTest {
    private static final String PACKAGE = "com.example.other";
    /**
     * The file check in writeCreatesDirectoriesAndReplacesFile shows these paths resolve below
     * Android/data, here as packageFolder/files/notes.
     */
    private static final String DIR = "/" + PACKAGE + "/files/notes";
    /**
     * Tree URI of Android/data/<package> on the primary volume, where %3A and %2F encode the ':'
     * and '/' of the document id.
     */
    private static final Uri TREE = Uri.parse(
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F" + PACKAGE);
    private final BinaryMessenger messenger = new BinaryMessenger();
    private Activity activity;
    private ActivityPluginBinding activityBinding;
    private File packageFolder;
    private ScopedStoragePlugin plugin;

    @Before
    public void attach() {
        Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
        packageFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE);
        packageFolder.mkdirs();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activityBinding = new ActivityPluginBinding(activity);
        plugin = new ScopedStoragePlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(activityBinding);
    }

    private Object send(String method, Object... arguments) {
        // Arguments travel as one list in order: folder, file name, then content and MIME type for
        // the writes.
        return messenger.send("android11file", method, new ArrayList<>(Arrays.asList(arguments)));
    }

    private Object sendPackage(String method) {
        // The grant calls take the package name alone, not a list.
        return messenger.send("android11file", method, PACKAGE);
    }

    /**
     * A faked picker result: the tree URI with read, write and persistable grant flags.
     */
    private static Intent treeResult(Uri treeUri) {
        return new Intent().setData(treeUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    @Test
    public void startForRootOpensPickerAndItsResultPersistsTheGrant() {
        assertEquals("false", sendPackage("isGrantAndroidData"));
        // Before any grant, startForRoot replies with this fixed string instead of "ok" and starts
        // the picker.
        assertEquals("返回点东西不然会报错", sendPackage("startForRoot"));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Only request code 66 is acted on;
        // pickerResultForOtherRequestOrWithoutDataPersistsNothing shows that 65 is ignored.
        assertEquals(66, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri initialUri = picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        assertEquals(TREE, DocumentsContract.buildTreeDocumentUri(
                initialUri.getAuthority(), DocumentsContract.getTreeDocumentId(initialUri)));

        activityBinding.onActivityResult(66, Activity.RESULT_OK, treeResult(TREE));
        assertEquals("true", sendPackage("isGrantAndroidData"));
        // Once the grant is held, startForRoot replies "ok" and starts no second picker.
        assertEquals("ok", sendPackage("startForRoot"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickerResultOnRecreatedActivityPersistsTheGrant() {
        plugin.onDetachedFromActivityForConfigChanges();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding recreatedBinding = new ActivityPluginBinding(recreated);
        // After a config change, the picker has to start on the recreated activity, and its result
        // has to arrive through the new binding's listener.
        plugin.onReattachedToActivityForConfigChanges(recreatedBinding);
        sendPackage("startForRoot");
        assertEquals(66, shadowOf(recreated).getNextStartedActivityForResult().requestCode);
        recreatedBinding.onActivityResult(66, Activity.RESULT_OK, treeResult(TREE));
        assertEquals("true", sendPackage("isGrantAndroidData"));
    }

    @Test
    public void writeCreatesDirectoriesAndReplacesFile() throws Exception {
        assertEquals("ok", send("write", DIR, "note.txt", "first", "text/plain"));
        // A second write to the same name replaces the content, and the folder keeps one entry, so
        // no second file appears beside it.
        assertEquals("ok", send("write", DIR, "note.txt", "second", "text/plain"));
        File file = new File(packageFolder, "files/notes/note.txt");
        assertEquals("second", new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals(1, file.getParentFile().list().length);
    }

    @Test
    public void writeByteAndReadByte() throws Exception {
        assertEquals("ok", send("write_byte", DIR, "data.bin", new byte[] {1, 2, 3}, "application/octet-stream"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(packageFolder, "files/notes/data.bin").toPath()));
        // read_byte replies with a byte[], not a String.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) send("read_byte", DIR, "data.bin"));
    }

    @Test
    public void readReturnsText() {
        send("write", DIR, "note.txt", "héllo", "text/plain");
        assertEquals("héllo", send("read", DIR, "note.txt"));
        send("write", DIR, "empty.txt", "", "text/plain");
        // An empty file reads as "" rather than "false".
        assertEquals("", send("read", DIR, "empty.txt"));
    }

    @Test
    public void deleteRemovesFile() {
        send("write", DIR, "note.txt", "hello", "text/plain");
        assertEquals("ok", send("delete", DIR, "note.txt"));
        assertFalse(new File(packageFolder, "files/notes/note.txt").exists());
    }

    @Test
    public void testCallAnswersOkOnce() {
        // The messenger's reply throws on a second submit, so this passes only if "test" replies
        // exactly once.
        assertEquals("ok", messenger.send("android11file", "test", null));
    }

    @Test
    public void missingFilesAndFoldersAnswerFalse() {
        send("write", DIR, "note.txt", "hello", "text/plain");
        // A miss replies with the string "false", not an exception.
        assertEquals("false", send("read", DIR, "other.txt"));
        assertEquals("false", send("read_byte", DIR, "other.txt"));
        assertEquals("false", send("delete", DIR, "other.txt"));
        assertEquals("false", send("read", "/" + PACKAGE + "/missing", "note.txt"));
        // A write into a package folder that does not exist fails and also must not create that
        // folder.
        assertEquals("false", send("write", "/com.example.absent/files", "note.txt", "hello", "text/plain"));
        assertFalse(new File(packageFolder.getParentFile(), "com.example.absent").exists());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // The messenger's shared sentinel, which a notImplemented reply produces.
        assertSame(BinaryMessenger.NOT_IMPLEMENTED, messenger.send("android11file", "rename", null));
    }

    @Test
    public void pickerResultForOtherRequestOrWithoutDataPersistsNothing() {
        activityBinding.onActivityResult(65, Activity.RESULT_OK, treeResult(TREE));
        // Neither a null intent nor an intent without data persists anything.
        activityBinding.onActivityResult(66, Activity.RESULT_OK, null);
        activityBinding.onActivityResult(66, Activity.RESULT_OK, treeResult(null));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals("false", sendPackage("isGrantAndroidData"));
    }
}
