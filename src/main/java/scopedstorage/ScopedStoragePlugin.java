/*
 * Exposes the document-tree helpers to Flutter over the "android11file" method channel and keeps
 * the directory grants they need. onAttachedToEngine registers this object as the call handler.
 * onAttachedToActivity stores the activity that the helpers use and registers a listener that
 * persists the tree grant returned for request code 66. onMethodCall maps method names to helpers
 * and replies with strings such as "ok", "true" and "false", or with the data read. File calls
 * rely on an activity attach having set activity; the engine attach alone does not set it.
 */
package scopedstorage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

import plugins.FlutterPlugin;
import plugins.FlutterPlugin.FlutterPluginBinding;

import embedding.ActivityAware;
import embedding.ActivityPluginBinding;

import common.ActivityResultListener;
import common.MethodCall;
import common.MethodChannel;
import common.MethodChannel.MethodCallHandler;
import common.MethodChannel.Result;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ScopedStoragePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {


    // Activity instance


    private Activity activity;
    /**
     * Holds the same activity as activity and is used for the grant request and for taking the
     * persisted permission.
     */
    private Activity resultActivity;


    /**
     * Starts the picker only when no persisted grant exists, replying to Dart at once in both
     * branches. The user's choice is handled later by the activity result listener. Request code
     * 66 has to match the case in that listener for the grant to be persisted.
     */
    public void requestRootAccess(Context context, Activity activity,Result result, String packageName) {
        if (!hasPersistedRootPermission(context,packageName)) {
            DocumentTreeHelper.requestTreeAccess(activity,66,packageName);
            result.success("返回点东西不然会报错");
        } else {
            result.success("ok");
        }
    }
    /**
     * Needs an exact string match between a persisted URI and the tree URI built from packageName.
     * It checks only that a grant is present, not whether it is for reading or writing.
     */
    public boolean hasPersistedRootPermission(Context context,String packageName) {
        for (UriPermission persistableUri : context.getContentResolver().getPersistedUriPermissions()) {
            if (persistableUri.getUri().toString().equals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F"+packageName)) {
                return true;
            }
        }
        return false;
    }


    private MethodChannel channel;

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // This also runs on reattachment after a configuration change, so both fields then move to
        // the new activity.
        resultActivity = binding.getActivity();
        activity = binding.getActivity();
        binding.addActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent intent){
                // Results without an intent are ignored.
                if(intent == null){
                    return false;
                }
                switch (requestCode){
                    case 66:
                            Uri treeUri = intent.getData();
                            // Only the read and write bits of the returned flags are passed, which
                            // are the modes takePersistableUriPermission accepts. That call exists
                            // from KitKat on.
                            if (treeUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                resultActivity.getContentResolver().takePersistableUriPermission(treeUri
                                        , intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                System.out.print("保存状态成功");

                            }
                        break;
                }
                return false;



            }
        });
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "android11file");
        channel.setMethodCallHandler(this);

    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "delete":
                // delete takes [dirPath, fileName].
                ArrayList<String> arguments = (ArrayList<String>) call.arguments;
                boolean isOk = DocumentTreeHelper.deleteFile(activity, arguments.get(0),arguments.get(1));
                if (isOk){
                    result.success("ok");
                    break;
                }
                result.success("false");
                break;
            case "isGrantAndroidData":
                 // The reply is the string "true" or "false", not a boolean.
                 String packageName = (String) call.arguments;
                 boolean isPersisted =   hasPersistedRootPermission(activity,packageName);
                 if (isPersisted){
                     result.success("true");
                     break;
                 }
                 result.success("false");
                break;
            case "write":
                // Arguments are [dirPath, fileName, text, mimeType], with the content at index 2
                // and the type at index 3. The text is encoded as UTF-8 before writing.
                ArrayList<Object> writeArguments = (ArrayList<Object>) call.arguments;
                boolean isSuccess =  DocumentTreeHelper.writeFileBytes(activity, (String) writeArguments.get(0),(String) writeArguments.get(1), (String) writeArguments.get(3),((String) writeArguments.get(2)).getBytes(StandardCharsets.UTF_8));
                if (!isSuccess){
                    result.success("false");
                    break;
                }
                result.success("ok");
                break;
            case "write_byte":
                ArrayList<Object> writeByteArguments = (ArrayList<Object>) call.arguments;
                // Same argument order as write, with a byte array at index 2.
                isSuccess =  DocumentTreeHelper.writeFileBytes(activity, (String) writeByteArguments.get(0),(String) writeByteArguments.get(1), (String) writeByteArguments.get(3),(byte[]) writeByteArguments.get(2));
                if (!isSuccess){
                    result.success("false");
                    break;
                }
                result.success("ok");
                break;
            case "read":
                ArrayList<Object> readArguments = (ArrayList<Object>) call.arguments;
                String content = DocumentTreeHelper.readFileAsString(activity, (String) readArguments.get(0),(String) readArguments.get(1));
                if (content == null || content == "false"){
                    result.success("false");
                    break;
                }
                result.success(content);
                break;
            case "read_byte":
                ArrayList<Object> readByteArguments = (ArrayList<Object>) call.arguments;
                Object byteContent = DocumentTreeHelper.readFileAsBytes(activity, (String) readByteArguments.get(0),(String) readByteArguments.get(1));
                // A missing file comes back as the String "false", which is not null and so is
                // sent as it is. Null comes only from a caught exception.
                if (byteContent == null ){
                    result.success("false");
                    break;
                }
                result.success(byteContent);
                break;
            case "startForRoot":
                System.out.print(call.arguments);
                requestRootAccess(activity, resultActivity,result, (String) call.arguments);
                break;
            case "test":
                // Replies "ok" with no other effect.
                result.success("ok");
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Calls stop reaching this object, but the activity fields stay set.
        channel.setMethodCallHandler(null);
    }

    /**
     * Nothing is cleared, so activity keeps the old activity until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Repeating the full attach registers another result listener on the new binding.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {

    }
}
