/*
 * Downloads a URL with HTTP GET, either into memory for a plain request or, for a resource
 * download, into a local cache file whose transfer can be resumed. For resources,
 * getUrlDownedFileInfo looks at three files derived from the original URL: the final cache file, a
 * working temp file and a JSON meta file. It returns a JSONObject that tells request whether to
 * resume with a Range header, ask with If-Modified-Since, or start over. request streams the body
 * to disk, writes the meta file for large bodies and reports through the callback. The handled
 * flag it sets keeps execute from delivering a second result.
 */
package com.obrilia.android.http;

import android.text.TextUtils;

import com.obrilia.android.util.FileCacheManager;
import com.obrilia.android.util.FileUtil;
import com.obrilia.android.util.JsonUtil;
import com.obrilia.android.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The first five keys are only put into the object that getUrlDownedFileInfo returns; the last
 * four are also written to the meta file by request, so the two sides must agree on them.
 */
public class ResumableDownloadTask extends HttpTask {
    public final static String KEY_URL_LOST_CONTINUE = ".kURLLostContinue";
    public final static String KEY_URL_LOST_CONTINUE_START_POS = ".kURLLostContinue_STARTPOS";
    public final static String KEY_URL_LOST_CONTINUE_LOCAL_FILE = ".kURLLostContinue_LOCALFILE";
    public final static String KEY_URL_LOST_CONTINUE_LOCAL_TMP_FILE = ".kURLLostContinue_LOCALTMPFILE";
    public final static String KEY_URL_LOST_CONTINUE_LOCAL_TMP_META_FILE = ".kURLLostContinue_LOCALTMPMETAFILE";
    public final static String KEY_LAST_MODIFY = ".kLASTMADIFY";
    public final static String KEY_CONTENT_LENGTH = ".kCONTENTLENGTH";
    public final static String KEY_EXPIRATION = ".kExpiration";
    public final static String KEY_SUPPORT_RANGE = ".kSupportRange";
    
    /**
     * Only the five-argument ProgressCallback constructor sets this; with any other constructor
     * request reads the body into memory and returns it instead of writing cache files.
     */
    private boolean isResource = false; // 是否作为资源下载到本地缓存文件
    /**
     * Set by request whenever it has itself reported a result or a failure, or has stopped on
     * cancellation; execute reads it after request returns so the callback gets exactly one
     * outcome.
     */
    private boolean handled = false; // 回调是否已处理
    
    public ResumableDownloadTask(String origUrl, String url, HttpCallback callback, Map<String,String> extraHeader, RequestParams params) {
        super(origUrl, url, callback, extraHeader, params);
    }

    public ResumableDownloadTask(String origUrl, String url, ProgressCallback callback, Map<String,String> extraHeader) {
        super(origUrl, url, callback, extraHeader);
    }

    public ResumableDownloadTask(String origUrl, String url, ProgressCallback callback, Map<String,String> extraHeader, boolean resource) {
        super(origUrl, url, callback, extraHeader);
        this.isResource = resource;
    }

    public ResumableDownloadTask(String origUrl, String url, Map<String,String> extraHeader) {
        super(origUrl, url, extraHeader);
    }

    @Override
    public void execute() {
        // For a resource download request always returns null and reports through the callback
        // itself, so the interpret call below only delivers the in-memory body of a plain request.
        byte[] data = this.request(this.isResource);
        if (this.callback != null && !handled) {
            callback.interpret(data);
        }
    }
    
    /** 判定url对应的文件是否已在本地下载完成 */
    public static boolean isUrlFileDownFinished(String url) {
        boolean downloaded = false;
        JSONObject obj = getUrlDownedFileInfo(url);
        if (obj != null) {
            String cacheFilePath = JsonUtil.getString(obj, KEY_URL_LOST_CONTINUE_LOCAL_FILE);
            String cacheTmpFilePath = JsonUtil.getString(obj, KEY_URL_LOST_CONTINUE_LOCAL_TMP_FILE);
            String cacheFileMetaPath = JsonUtil.getString(obj, KEY_URL_LOST_CONTINUE_LOCAL_TMP_META_FILE);
            if (!TextUtils.isEmpty(cacheFilePath) &&
                    !TextUtils.isEmpty(cacheTmpFilePath) &&
                    !TextUtils.isEmpty(cacheFileMetaPath)) {
                
                if ((new File(cacheFilePath)).exists()) {
                    downloaded = true;
                } else {
                    // download finished, but failed to rename
                    int dataSize = JsonUtil.getInt(obj, KEY_CONTENT_LENGTH);
                    // A fresh-start object carries no content length, so the has() check keeps
                    // that case from counting as finished.
                    if (obj.has(KEY_CONTENT_LENGTH) && (dataSize == (new File(cacheTmpFilePath)).length())) {
                        downloaded = true;
                    }
                }
            }
        }
        return downloaded;
    }
    
    /** 本地文件下载信息, 并detect是否进行下载续传 */
    public static JSONObject getUrlDownedFileInfo(String url) {
        JSONObject retObj = null;
        String cacheFilePath = FileCacheManager.genCacheFilePath(url);
        String cacheTmpFilePath = FileCacheManager.getCacheFileTempPath(url);
        String cacheFileMetaPath = FileCacheManager.getCacheFileMetaPath(url);
        if (cacheFilePath != null && cacheTmpFilePath != null && cacheFileMetaPath != null) {
            File targetFile = new File(cacheFilePath);
            File workFile = new File(cacheTmpFilePath);
            File metaFile = new File(cacheFileMetaPath);
            // Once the final file exists, any working file is stale and is removed. A final file
            // whose length does not match the meta falls through to the fresh-start path below,
            // which deletes the meta but leaves the final file in place.
            if (targetFile.exists()) {
                workFile.delete(); // delete useless workFile - 删除工作文件
                if (metaFile.exists()) {
                    String strMetaData = FileUtil.readFileContent(metaFile);
                    if (!TextUtils.isEmpty(strMetaData)) {
                        try {
                            JSONObject metaJsonObj = new JSONObject(strMetaData);
                            long metaRecordContentLen = JsonUtil.getLong(metaJsonObj, KEY_CONTENT_LENGTH);
                            // 文件已完全下载下来, 直接返回
                            if (metaRecordContentLen == targetFile.length()) {
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE, false);
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_FILE, cacheFilePath);
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_TMP_FILE, cacheTmpFilePath);
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_TMP_META_FILE, cacheFileMetaPath);
                                retObj = metaJsonObj;
                                return retObj;
                            }
                        } catch (Throwable e) {
                            // 如果解析不正常，继续处理
                            e.printStackTrace();
                        }
                        
                    }
                }
            } else {
                // 文件没有真正下载完成，走断点续传逻辑
                if (workFile.exists() && metaFile.exists()) {
                    String strMetaData = FileUtil.readFileContent(metaFile);
                    if (!TextUtils.isEmpty(strMetaData)) {
                        try {
                            JSONObject metaJsonObj = new JSONObject(strMetaData);
                            // getInt throws when the length key is missing; the catch below then
                            // leads to the fresh-start path.
                            int expectDataLen = metaJsonObj.getInt(KEY_CONTENT_LENGTH);
                            if (metaJsonObj.has(KEY_SUPPORT_RANGE)) {
                                if (!metaJsonObj.getBoolean(KEY_SUPPORT_RANGE)) {
                                    // A server that did not support ranges cannot resume, so -1
                                    // sends this case to the fresh-start path.
                                    expectDataLen = -1;
                                }
                            }
                            // 期望数据长度不为-1时，进行断点续传的处理
                            if (-1 != expectDataLen) {
                                // 填充 断点续传 本地文件、本地临时文件、本地meta文件参数
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE, true);
                                // 断点续传，设定从文件当前的流写入位置开始
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE_START_POS, (int)workFile.length());
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_FILE, cacheFilePath);
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_TMP_FILE, cacheTmpFilePath);
                                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_TMP_META_FILE, cacheFileMetaPath);
                                retObj = metaJsonObj;
                                return retObj;
                            }
                            
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    
                }
            }
            // 默认情况：删除工作文件和meta文件，按全新下载处理
            workFile.delete();
            metaFile.delete();
            
            try {
                JSONObject metaJsonObj = new JSONObject();
                metaJsonObj.put(KEY_URL_LOST_CONTINUE, false);
                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_FILE, cacheFilePath);
                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_TMP_FILE, cacheTmpFilePath);
                metaJsonObj.put(KEY_URL_LOST_CONTINUE_LOCAL_TMP_META_FILE, cacheFileMetaPath);
                retObj = metaJsonObj;
                return retObj;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return retObj;
    }

    /** 支持断点续传的请求, 当一些错误发生时(返回码错误/初始化异常/请求异常, 会返回null */
    public byte[] request(boolean isResource) {
        if(TextUtils.isEmpty(this.url)) {
            return null;
        }

        String strUrl = this.url;
        
        HttpURLConnection httpCnt = null;
        boolean isProgress = false;
        String cacheFilePath = "", cacheTmpFilePath = "";
        String cacheFileMetaPath = "";
        boolean bSupportRange = false;
        boolean bConnected = false;
        
        int netRequestCount = 1;
        if (callback instanceof ProgressCallback) {
            isProgress = true;
        }
        
        for (int i = 0; i < netRequestCount; i++) {
            // 资源下载不重试
            if (i != 0 && isResource) {
                break;
            }
            
            String connectUrl = strUrl;
            FileOutputStream lockFileStream = null;
            FileLock fileLock = null;
            String lockFilePath = null;
            InputStream httpStream = null;
            OutputStream outputStream = null;
            try {
                // 发送请求时，拼接参数
                if (this.params != null && !this.params.urlParams.isEmpty()) {
                    // Avoids a doubled question mark when the URL already ends with one.
                    if (connectUrl.endsWith("?")) {
                        connectUrl += this.params.getParamString();
                    } else {
                        connectUrl += "?" + this.params.getParamString();
                    }
                }
                URL httpUrl = new URL(connectUrl);
                
                httpCnt = (HttpURLConnection) httpUrl.openConnection();
                httpCnt.setRequestMethod("GET");
                httpCnt.setAllowUserInteraction(false);
                httpCnt.setConnectTimeout(CONNECT_TIMEOUT);
                httpCnt.setReadTimeout(READ_TIMEOUT);
                httpCnt.setRequestProperty("User-Agent", this.userAgent);
                httpCnt.setRequestProperty("deviceId", this.deviceId);
                // 设置extraHeaders
                if (this.extraHeaders != null) {
                    Iterator<Map.Entry<String, String>> itr = this.extraHeaders.entrySet().iterator();
                    while (itr != null && itr.hasNext()) {
                        Map.Entry<String, String> entry = itr.next();
                        httpCnt.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                
                // 期望的数据长度
                boolean bLostContinue = false;
                int startPos = 0, endPos = -1;
                long metaRecordLastModify = 0;
                if (isResource) {
                    // Cache paths are keyed on origUrl, while the request itself goes to url, so
                    // the cache entry stays stable even if the fetched URL differs.
                    JSONObject obj = getUrlDownedFileInfo(origUrl);
                    if (obj == null) {
                        handled = true;
                        if (callback != null) {
                            callback.serverFail(-1);
                        }
                        return null;
                    }
                    cacheFilePath = obj.getString(KEY_URL_LOST_CONTINUE_LOCAL_FILE);
                    cacheTmpFilePath = obj.getString(KEY_URL_LOST_CONTINUE_LOCAL_TMP_FILE);
                    cacheFileMetaPath = obj.getString(KEY_URL_LOST_CONTINUE_LOCAL_TMP_META_FILE);
                    // The lock file sits next to the meta file; FileChannel.lock blocks until no
                    // other process holds it, so concurrent downloads of the same resource take
                    // turns.
                    lockFilePath = cacheFileMetaPath + ".lock";
                    lockFileStream = FileUtil.openFile4Write(lockFilePath);
                    if (lockFileStream != null) {
                        fileLock = lockFileStream.getChannel().lock();
                    }
                    // The state is read again under the lock because the holder that finished
                    // before us may have completed or removed the files.
                    obj = getUrlDownedFileInfo(origUrl); // 加锁后重新读取，防止文件已变化
                    long metaRecordContentLen = JsonUtil.getLong(obj, KEY_CONTENT_LENGTH);
                    bLostContinue = obj.getBoolean(KEY_URL_LOST_CONTINUE);
                    startPos = JsonUtil.getInt(obj, KEY_URL_LOST_CONTINUE_START_POS);

                    // 工作文件已完整下载，直接转为目标文件
                    if (bLostContinue && startPos != 0 && startPos == metaRecordContentLen) {
                        FileUtil.renameFile(cacheTmpFilePath, cacheFilePath);
                        bLostContinue = false;
                    }
                    
                    // 第一步，能否断点续传
                    if (bLostContinue) {
                        // endPos is the full length from the meta file, with 0 treated as unknown
                        // (-1); on a 206 reply it replaces the partial Content-Length so progress
                        // is measured against the whole file.
                        endPos = JsonUtil.getInt(obj, KEY_CONTENT_LENGTH);
                        if (endPos == 0)
                            endPos = -1;
                        metaRecordLastModify = JsonUtil.getLong(obj, KEY_LAST_MODIFY);
                        String strRange = "bytes=" + String.valueOf(startPos) + "-";
                        httpCnt.setRequestProperty("Range", strRange);
                        
                    } else {
                        // 第二步，如果不能断点续传，就尝试走if-modified-since协商的逻辑
                        FileUtil.deleteFile(cacheTmpFilePath); // 需要离开判定逻辑之前明确一次工作文件的删除
                        metaRecordLastModify = JsonUtil.getLong(obj, KEY_LAST_MODIFY);
                        if (obj.has(KEY_LAST_MODIFY)) {
                            httpCnt.setIfModifiedSince(metaRecordLastModify);
                        }
                    }
                }
                
                httpCnt.connect();
                bConnected = true;
                int respCode = httpCnt.getResponseCode();
                
                // 200 is always accepted; 206 is accepted only when this attempt actually sent a
                // Range header.
                if (respCode != HttpURLConnection.HTTP_OK && !(HttpURLConnection.HTTP_PARTIAL == respCode && bLostContinue) ) {
                
                    // 服务器返回未修改，直接使用本地文件
                    if (httpCnt.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED 
                            && isResource && callback != null) {
                        handled = true;
                        if (isProgress) {
                            long fileSize = new File(cacheFilePath).length();
                            ((ProgressCallback) callback).progressPublish(100, fileSize);
                        }
                        FileUtil.renameFile(cacheFilePath, cacheTmpFilePath);
                        callback.interpret(cacheTmpFilePath.getBytes(), httpCnt.getHeaderFields());
                        return null;
                        
                    } else {
                        // 如果下载失败了，直接删除工作文件&元文件
                        FileUtil.deleteFile(cacheTmpFilePath);
                        FileUtil.deleteFile(cacheFileMetaPath);

                        handled = true;
                        if (callback != null) {
                            callback.serverFail(httpCnt.getResponseCode());
                        }
                        break;
                    }
                }
                
                // 解析res codec
                httpStream = httpCnt.getInputStream();
                int contentLength = httpCnt.getContentLength();
                long lastModify = httpCnt.getLastModified();
                
                // A partial reply is only usable if the resource is unchanged: if the server's
                // Last-Modified differs from the recorded one (for example 1000 recorded and 2000
                // returned), all three files are removed and the call fails with -1.
                if (HttpURLConnection.HTTP_PARTIAL == respCode) {
                    contentLength = endPos;
                    
                    if (lastModify != metaRecordLastModify) {
                        // 资源更新了，需要重新下载
                        FileUtil.deleteFile(cacheFilePath);
                        FileUtil.deleteFile(cacheTmpFilePath);
                        FileUtil.deleteFile(cacheFileMetaPath);

                        handled = true;
                        if (callback != null) {
                            callback.serverFail(-1);
                        }
                        return null;
                    }
                }
                
                if (isResource) {
                    // 先删除旧的cache文件
                    FileUtil.deleteFile(cacheFilePath);
                    // Only bodies above the HttpTask threshold get a meta file and keep the
                    // resumable temp path. Smaller bodies go to a new temp file from
                    // FileCacheManager, and range support stays false for them.
                    if (contentLength > HttpTask.getNetLostContinueFileLimit()) { // 超过阈值的文件记录meta信息，以支持断点续传
                        JSONObject metaObj = new JSONObject();
                        Map<String, List<String>> header = httpCnt.getHeaderFields();
                        Map<String, List<String>> headers = new HashMap<String, List<String>>();
                        Iterator<String> keys = header.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Header names are lowercased so the lookups below match whatever case
                            // the server used.
                            if (key != null) { // 状态行的key为null
                                List<String> val = header.get(key);
                                headers.put(key.toLowerCase(), val);
                            }
                        }
                        // 判定服务器返回是否支持Range
                        if (headers != null) {
                            // A present Accept-Ranges header means range support unless any of its
                            // values is none.
                            if (headers.containsKey("accept-ranges")) {
                                bSupportRange = true;
                                for (String rangeRsp : headers.get("accept-ranges")) {
                                    if (rangeRsp.equals("none")) {
                                        bSupportRange = false;
                                    }
                                }
                            }
                            // A resumed request answered without Content-Range carried the whole
                            // body, so the old partial bytes are dropped, counting restarts at 0
                            // and ranges are recorded as unsupported.
                            if (bLostContinue && !headers.containsKey("content-range")) {
                                startPos = 0;
                                FileUtil.deleteFile(cacheTmpFilePath);
                                bSupportRange = false;
                            }
                            
                        }
                        // 落盘对应的meta文件
                        metaObj.put(KEY_LAST_MODIFY, lastModify);
                        metaObj.put(KEY_CONTENT_LENGTH, contentLength);
                        metaObj.put(KEY_EXPIRATION, httpCnt.getExpiration());
                        metaObj.put(KEY_SUPPORT_RANGE, bSupportRange);
                        FileUtil.writeFile(cacheFileMetaPath, metaObj.toString());
                        
                    } else {
                        // 小文件不续传，写入新的临时文件
                        cacheTmpFilePath = FileCacheManager.genTempCacheFile();
                    }
                    
                    // 打开文件，writer
                    outputStream = FileUtil.openFile4Write(cacheTmpFilePath, true);
                    if (outputStream == null) { // this error should not happen
                        handled = true;
                        if (callback != null) {
                            callback.serverFail(-1);
                        }
                        return null;
                    }
                    // An unknown length (-1) is replaced by 30 MiB only as a progress denominator;
                    // for example, 3 MiB read then shows as 10%.
                    contentLength = (-1 == contentLength) ? 30 * 1024 * 1024 : contentLength;
                    
                    byte[] buf = new byte[4096];
                    int iret = 0;
                    int icount = 0;
                    int oldProgress = 0;
                    // Counting starts at the resume offset so progress covers the whole file; for
                    // example, resuming at 3000 of 10000 and reading 2000 more gives 50%.
                    int readContentLength = startPos; // 断点续传时从已下载的长度开始计算
                    
                    while (true) {
                        iret = httpStream.read(buf);
                        // At end of stream, 100% is published, the data is flushed, and the temp
                        // path plus response headers go to interpret. Without a callback the loop
                        // breaks and the post-loop code finishes up.
                        if (iret == -1) {
                            if (isProgress && callback != null) {
                                ((ProgressCallback) callback).progressPublish(100, contentLength);
                            }
                            outputStream.flush();
                            if (callback != null) {
                                handled = true;
                                callback.interpret(cacheTmpFilePath.getBytes(), httpCnt.getHeaderFields());
                                return null;
                            }
                            break;
                        }
                        // Cancellation stops without reporting anything; the finally block still
                        // closes the streams and releases the lock, and a large download's temp
                        // and meta files stay for a later resume.
                        if (callback != null && callback.isCanceled()) {
                            handled = true;
                            return null;
                        }
                        outputStream.write(buf, 0, iret);
                        // The pre-increment means a flush after every ninth buffer written.
                        if (++icount > 8) {
                            outputStream.flush();
                            icount = 0;
                        }
                        // for download progress
                        if (isProgress) {
                            readContentLength += iret; // support lost continue 
                            if (callback != null) {
                                // 100L keeps the product in long arithmetic: 30 MiB times 100 is
                                // about 3.1 billion, beyond the int range. The result is capped at
                                // 99 so that 100 is only published at end of stream, and it is
                                // only published when it changes.
                                int newProgress = (int) (readContentLength * 100L / contentLength);
                                if (newProgress > 99) {
                                    newProgress = 99; // 留一个百分点，下载结束时再上报100
                                }
                                if (oldProgress != newProgress) {
                                    ((ProgressCallback) callback).progressPublish(newProgress, contentLength);
                                }
                                oldProgress = newProgress;
                            }
                        }
                    }
                    
                } else {
                    // 非资源请求，直接读取到内存
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int iret = 0;
                    int icount = 0;
                    while (true) {
                        iret = httpStream.read(buf);
                        if (iret < 0) {
                            break;
                        }
                        data.write(buf, 0, iret);
                        icount++;
                        if (icount > 8) {
                            data.flush();
                            icount = 0;
                        }
                    }
                    data.flush();
                    return data.toByteArray();
                }

            } catch (IOException exx) {
                // Errors are logged and swallowed; control continues after the loop, where the
                // fallbacks decide what the callback receives.
                exx.printStackTrace();
                LogUtil.e("AZusNet", "url=" + url);
                
            } catch (Exception exx) {
                exx.printStackTrace();
                LogUtil.e("AZusNet", "url=" + url);
                
            } catch (Throwable e2) {
                e2.printStackTrace();
                LogUtil.e("AZusNet", "url=" + url);
            } finally {
                // The lock file is deleted only when this attempt held the lock, so another
                // holder's lock file is not removed. This block also runs for every return inside
                // the try.
                if (fileLock != null) {
                    try {
                        fileLock.release();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (lockFileStream != null) {
                        try {
                            lockFileStream.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (lockFilePath != null) {
                        try {
                            FileUtil.deleteFile(lockFilePath);
                        } catch (Throwable e) {
                        }
                    }
                } else if (lockFileStream != null) {
                    try {
                        lockFileStream.close();
                    } catch (Throwable e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (httpStream != null) {
                    try {
                        httpStream.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (httpCnt != null) {
                    httpCnt.disconnect();
                }
            }
        }
        if (isResource) {
            // 服务器不支持Range时，不保留工作文件
            if (bConnected && !bSupportRange) {
                FileUtil.deleteFile(cacheTmpFilePath);
            }
            // If a cached final file is still present after an attempt that reported nothing, it is
            // served instead of reporting a failure.
            File targetFile = new File(cacheFilePath);
            if (!handled && targetFile.exists() && callback != null) {
                handled = true;
                long fileSize = targetFile.length();
                // As in the 304 case, the final file is moved to the temp path and that path
                // string is what the callback receives.
                FileUtil.renameFile(cacheFilePath, cacheTmpFilePath);
                if(isProgress) {
                    ((ProgressCallback) callback).progressPublish(100, fileSize);
                }
                callback.interpret(cacheTmpFilePath.getBytes(), httpCnt.getHeaderFields());
                return null;
            }
        }
        
        // Anything not yet reported gets serverFail(-180) once. handled is then set so that
        // execute does not also call interpret with the null result.
        if (!handled) {
            if (callback != null) {
                callback.serverFail(-180);
            }
            handled = true;
        }
        return null;
    }
}
