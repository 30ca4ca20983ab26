/*
 * Reads, writes and deletes files inside a package's directory under Android/data through the
 * Storage Access Framework, and starts the system picker that grants that directory tree. Each
 * path-based method takes a dirPath whose first segment is the package name.
 * getPackageNameFromPath extracts that segment to build the tree URI. The rest of the path is
 * walked one directory at a time with findChild, except that writeFileBytes creates missing
 * levels. Failures are caught and printed, then reported as false, the string "false" or null
 * instead of being thrown.
 */
package scopedstorage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentTreeHelper {
    public static String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";

    // 取出路径的第一级目录，即包名
    public static String getPackageNameFromPath(String path) {
        // Drops the first character unconditionally, so the path must start with a separator:
        // "/pkg/a/b" and "/pkg" both give "pkg", and an empty string throws
        // StringIndexOutOfBoundsException.
        path = path.substring(1);
        return path.indexOf("/") < 0 ? path : path.substring(0, path.indexOf("/"));
    }

    // 删除文件
    public static boolean deleteFile(Activity context, String dirPath,String fileName) {
        // If a directory level is missing, findChild returns null and keeps returning null for the
        // later levels. The final findFile then throws, and the catch returns false.
        try {
            // 根据 包名 去获取 根DocumentFile
            DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F"+getPackageNameFromPath(dirPath)));

            // 根据path 去掉 包名，剩下的路径用来查找目录
            String pathWithoutPackageName = dirPath.substring(1 + getPackageNameFromPath(dirPath).length());

            // 根据 路径 逐级查找父级目录
            String[] paths = pathWithoutPackageName.split("/");
            // Empty segments from leading or doubled slashes are skipped: for "/pkg/a//b" the
            // remainder "/a//b" splits into "", "a", "", "b".
            for (int i = 0; i < paths.length; i++) {
                if (!paths[i].equals("")) {
                    file = findChild(file, paths[i]);
                }
            }
            file = file.findFile(fileName);

            // 文件存在则删除
            if (file != null && file.exists()) {
                // The result of delete() is passed through, so a refused delete also gives false.
                return file.delete();
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    // 写入和关闭流
    public static boolean writeAndClose(byte[] data, OutputStream outputStream) {
        // Closing happens on both paths. An IOException from the write or from the first close
        // leads to one more close attempt and a false result.
        try {
            outputStream.write(data, 0, data.length);
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            //再次进行关闭，排除异常
            try {
                outputStream.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            return false;
        }
    }

    // 判断一个文件是否存在，找不到时抛出的异常会被捕获并返回 false
    public static boolean fileExists(DocumentFile directory, String fileName) {
        // A null directory also ends in false through the same catch.
        try {
            DocumentFile file = directory.findFile(fileName);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    // 在 parent 下查找指定名字的子目录
    public static DocumentFile findChild(DocumentFile parent, String childName) {
        // Only a directory with exactly that name matches, so a plain file of the same name is
        // passed over. The null check lets a missing earlier level carry through the whole walk.
        // Each lookup lists every child of parent.
        if (parent == null) {
            return null;
        }
        try {
            DocumentFile[] documentFiles = parent.listFiles();
            for (int i = 0; i < documentFiles.length; i++) {
                DocumentFile document = documentFiles[i];
                if (document.getName().equals(childName) && document.isDirectory()) {
                    return document;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // 读取文件
    public static String readFileAsString(Activity context, String dirPath, String fileName) {
        // Finds the file the same way as deleteFile, copies the stream into memory and decodes it
        // with the platform default charset. A missing level or file and any exception all return
        // the string "false".
        InputStream is = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            // 根据 tree uri 获取 根DocumentFile
            DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F"+getPackageNameFromPath(dirPath)));
            // 根据path 去掉 包名，剩下的路径用来查找目录
            String pathWithoutPackageName = dirPath.substring(1 + getPackageNameFromPath(dirPath).length());
            // 根据 路径 逐级查找父级目录
            String[] paths = pathWithoutPackageName.split("/");
            for (int i = 0; i < paths.length; i++) {
                if (!paths[i].equals("")) {
                    file = findChild(file, paths[i]);
                }
            }
            file = file.findFile(fileName);
            if (file == null) {
                return "false";
            }

            // 打开输入流
            is = context.getContentResolver().openInputStream(file.getUri());
            // available() may report less than the whole file, even 0, so the buffer has a floor
            bytes = new byte[Math.max(is.available(), 8192)];
            int len = 0;
            //循环读取
            while ((len = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            is.close();
            outputStream.close();
            return new String(outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return "false";
        }

    }
    // 读取文件
    public static Object readFileAsBytes(Activity context, String dirPath, String fileName) {
        // Uses the same lookup and read as readFileAsString. The result is a byte[] on success,
        // the String "false" when the file is not found, and null after any exception.
        InputStream is = null;
        Object content = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            // 根据 tree uri 获取 根DocumentFile
            DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F"+getPackageNameFromPath(dirPath)));
            // 根据path 去掉 包名，剩下的路径用来查找目录
            String pathWithoutPackageName = dirPath.substring(1 + getPackageNameFromPath(dirPath).length());
            // 根据 路径 逐级查找父级目录
            String[] paths = pathWithoutPackageName.split("/");
            for (int i = 0; i < paths.length; i++) {
                if (!paths[i].equals("")) {
                    file = findChild(file, paths[i]);
                }
            }
            file = file.findFile(fileName);
            if (file == null) {
                return "false";
            }

            // 打开输入流
            is = context.getContentResolver().openInputStream(file.getUri());
            // available() may report less than the whole file, even 0, so the buffer has a floor
            bytes = new byte[Math.max(is.available(), 8192)];
            int len = 0;
            //循环读取
            while ((len = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            is.close();
            outputStream.close();
            content = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Both streams are closed on failure, and content stays null.
            if (is != null){
                try {
                    is.close();
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

        }
        return content;
    }
    // 请求 Android/data 下指定包名目录的访问权限
    public static  void requestTreeAccess(Activity context, int requestCode,String packageName) {
        // 获取 SAF 的根目录对应的 DocumentFile
        DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F"+packageName));

        // 调用系统界面，授权 SAF 的根目录的访问权限
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read, write, prefix and persistable grant flags are set on the request. The initial URI
        // opens the picker at the package's tree, and the user's choice comes back to the
        // activity's onActivityResult with requestCode. Nothing is checked or returned here.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, root.getUri());
        context.startActivityForResult(intent, requestCode);
    }
    // 第一个参数是以包名开头的目录路径
    public static boolean writeFileBytes(Activity activity, String dirPath, String fileName,String type, byte[] data) {

        // Unlike the read and delete paths, missing directory levels are created one by one, so
        // the whole chain exists before the file is made; type is the MIME type given to
        // createFile. An existing file of that name is deleted first. Only an exception from that
        // delete returns false, not a false result from it.
        try {
            // 根据 tree uri 获取 根DocumentFile
            DocumentFile file = DocumentFile.fromTreeUri(activity, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F"+getPackageNameFromPath(dirPath)));

            // 根据path 去掉 包名，用剩下的路径创建新的目录
            String pathWithoutPackageName = dirPath.substring(1 + getPackageNameFromPath(dirPath).length());

            // 根据 路径 创建所需父级目录，如果已经存在则不会创建新的
            String[] paths = pathWithoutPackageName.split("/");
            for (int i = 0; i < paths.length; i++) {
                if (!paths[i].equals("")) {
                    DocumentFile childFile;
                    childFile = findChild(file, paths[i]);
                    if (childFile == null) {
                        file = file.createDirectory(paths[i]);
                    } else {
                        file = childFile;
                    }
                }
            }
            // 文件已存在时先删除
            if (fileExists(file, fileName)) {
                DocumentFile documentFile = file.findFile(fileName);
                try {
                    documentFile.delete();
                } catch (Exception e) {
                    return false;
                }
            }
            // 根据 文件名 和 ContentType 创建文件
            file = file.createFile(type, fileName);
            // 根据得到的书写输出流
            OutputStream outputStream = activity.getContentResolver().openOutputStream(file.getUri());

            // writeAndClose both writes and closes, and its result becomes this method's result.
            return writeAndClose(data, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
