/*
 * Downloads an APK from a URL on one background thread and then opens the system package installer
 * for it, reporting progress and errors through a listener. start() queues a task that runs
 * download() and calls install() only when download() returns true. download() names the file from
 * the MD5 hex of the URL under the app's external files directory. It skips the transfer when a
 * file of matching length already exists, and otherwise streams the response body through
 * writeFileFromIS(). Listener callbacks run on the worker thread, and cancel() interrupts that
 * task, which the copy loop checks between reads.
 */
package com.obnodex.sbd.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UpgradeManager {

    /**
     * Prefix for every console log line written by this class.
     */
    private final String TAG = "APP更新程序--->";

    private Context mContext;

    private String mDownloadUrl;

    private File mApkFile;

    private UpgradeListener mListener;

    /**
     * A single worker thread, so each start() call queues another download-then-install task
     * behind earlier ones, while mDownloadFuture keeps only the latest one.
     */
    private ExecutorService mExecutor;
    private Future<?> mDownloadFuture;

    private UpgradeManager() {

    }

    public UpgradeManager(Context context, String downloadUrl, UpgradeListener listener) {
        this.mContext = context;
        this.mDownloadUrl = downloadUrl;
        this.mListener = listener;
        this.mExecutor = Executors.newSingleThreadExecutor();
    }

    public void start() {
        // A null or empty URL is rejected on the caller's thread before any task is queued.
        if (mDownloadUrl == null || mDownloadUrl.equals("")) {
            if (mListener != null) {
                mListener.onError(new Exception("文件下载路径为空"));
            }
            return;
        }
        mDownloadFuture = mExecutor.submit(() -> {
            if (download()) {
                install();
            }
        });
    }

    /**
     * Returns true only when the file is ready to install: either an existing file whose length
     * equals the Content-Length, or a stream written to its end. Exceptions are passed to onError
     * and yield false.
     */
    private boolean download() {
        try {
            // The name depends only on the URL, so the same URL always maps to the same file, such
            // as <files dir>/<32 hex chars>.apk.
            String fileName = mContext.getExternalFilesDir(null) + File.separator + getMd5(mDownloadUrl) + ".apk";
            mApkFile = new File(fileName);
            HttpURLConnection connection = getConnect();

            // getContentLength() gives -1 when the server sends no length, so the length check
            // below can never match an existing file in that case.
            int fileSize = connection.getContentLength();
            System.out.println(TAG + "文件大小:" + fileSize);

            //判断APP是否已经下载了相同的文件
            if (mApkFile.exists() && mApkFile.isFile() && mApkFile.length() == fileSize) {
                // Reusing the file closes the connection without reading the body and reports full
                // progress at once.
                System.out.println(TAG + "文件已存在");
                connection.disconnect();
                if (mListener != null) {
                    mListener.onProgress(1.0f);
                }
                return true;
            }

            //创建要下载的文件夹
            if (!mApkFile.exists()) {
                // Parent folders are made only when missing; the FileOutputStream opened later
                // creates or truncates the file itself.
                File parentFile = mApkFile.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    if (parentFile.mkdirs()) {
                        if (!mApkFile.createNewFile()) {
                            return false;
                        }
                    }
                }
            }

            InputStream inputStream = connection.getInputStream();
            if (writeFileFromIS(mApkFile, inputStream, fileSize)) {
                System.out.println(TAG + "文件写入成功");
                return true;
            } else {
                System.out.println(TAG + "文件写入失败");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        }
        return false;

    }

    /**
     * Builds the lowercase hex MD5 of the string's bytes in the platform default charset. Each
     * byte is made unsigned and padded to two digits, so byte -1 becomes 255 and then "ff", and
     * byte 10 becomes "0a". Null or empty input returns an empty string.
     */
    private String getMd5(String content) {
        String md5 = "";
        if (content == null || content.isEmpty())
            return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes());
            byte[] m = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (int offset : m) {
                offset = offset < 0 ? offset + 256 : offset;
                if (offset < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(offset));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5.toLowerCase();
    }


    /**
     * Copies the stream into the file in 512 KB chunks and reports currSize / fileSize after each
     * write, so 262144 of 1048576 bytes reports 0.25. Returns true at end of stream and false on
     * cancel or I/O error, and closes both streams in every case.
     */
    private boolean writeFileFromIS(final File file, final InputStream is, int fileSize) {
        final int bufSize = 512 * 1024;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file), bufSize);
            if (mListener != null) {
                mListener.onProgress(0.0f);
            }
            byte data[] = new byte[bufSize];
            int len;
            int currSize = 0;
            while ((len = is.read(data)) != -1) {
                // Thread.interrupted() also clears the flag; an interrupt from cancel(true) ends
                // as a quiet cancel with no error callback.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException();
                }
                os.write(data, 0, len);
                currSize += len;
                float progress = (float) currSize / fileSize;
                if (mListener != null) {
                    mListener.onProgress(progress);
                }
                System.out.println(TAG + "下载进度:" + progress);
            }
            return true;
        } catch (InterruptedIOException e) {
            System.out.println(TAG + "下载取消");
        } catch (IOException e) {
            e.printStackTrace();
            onError(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * Sends a GET with a 5 second connect timeout and identity encoding, so Content-Length counts
     * the same bytes the copy loop reads; no read timeout is set.
     */
    private HttpURLConnection getConnect() throws IOException {
        URL url = new URL(mDownloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", " Mozilla/5.0 (Windows NT 6.1; WOW64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
        connection.setAllowUserInteraction(true);
        connection.connect();
        return connection;
    }

    private void install() {
        if (mApkFile == null || !mApkFile.exists()) {
            onError(new Exception("未找到安装文件"));
        }
        try {
            Uri fileUri;
            if (Build.VERSION.SDK_INT < 24) {
                fileUri = Uri.fromFile(mApkFile);
            } else {
                String authority = mContext.getPackageName() + ".fileProvider";
                fileUri = FileProvider.getUriForFile(mContext, authority, mApkFile);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            onError(new Exception("安装失败"));
        }
    }


    private void onError(Exception e) {
        if (mListener != null) {
            mListener.onError(e);
        }
    }

    /**
     * 取消更新
     */
    public boolean cancel() {
        // Passing true interrupts a running worker, which the copy loop turns into a cancel.
        // Returns false when nothing was started or the task already finished.
        if (mDownloadFuture != null) {
            return mDownloadFuture.cancel(true);
        }
        return false;
    }

    public interface UpgradeListener {

        void onProgress(float progress);

        void onError(Exception e);
    }

}
