/*
 * Wraps HTTP calls to a video server whose host comes from the "ppyun.host" system property, or a
 * default when that is unset. GET requests run through AsyncTaskHttpClient, which calls the
 * blocking sync_http_get on a worker thread and hands the body to a StringResultCallack on the
 * main thread. get_video_list and get_play_url build on that path, parse the JSON reply and turn
 * its "err" field into the callback's error code. upload_file POSTs a file's raw bytes through
 * UploadFileAsyncTask, which reports percentage progress and then the parsed reply. The URL
 * helpers only build strings and send nothing.
 */
package com.zalnera.editersdk.demo.control;

import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zalnera.editersdk.demo.model.VideoItemInfo;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public  class PPYRestApi
{


    public static String TAG = "==PPYRestApi==";

    /**
     * The property is read once, when the class loads, so changing it later has no effect.
     * PPYUN_HOST and PPYUN_HOST_EX are built by the same expression and hold the same value.
     */
    public static final String PPYUN_HOST = "http://" + System.getProperty("ppyun.host", "203.0.113.26:8081") + "/";
    public static final String PPYUN_HOST_EX = "http://" + System.getProperty("ppyun.host", "203.0.113.26:8081") + "/";


    public static final String UPTOKEN_EX = "svod/upload";
    public static final String VIDEO_LIST_EX = "svod/list"; // query: page_num, page_size
    public static final String GET_VIDEO_URL = "svod/playstr/";
    public static final String VIDEO_UPLOAD = "video/upload";


    /**
     * Blocks the calling thread, so it is only called from doInBackground. The body is returned
     * only on status 200. Any other status, and every exception, yields "", so callers cannot tell
     * a failure from an empty body. Each call makes a new client and shuts its connection manager
     * down in finally, so no connection is reused between calls.
     */
    private static String sync_http_get(String strUrl)
    {
        Log.d(TAG, "get url: " + strUrl);
        String strResult = "";
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        try
        {
            httpClient = new DefaultHttpClient();
            HttpGet httpRequest = new HttpGet(strUrl);
            httpResponse = httpClient.execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
                strResult = EntityUtils.toString(httpResponse.getEntity());
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }

        Log.d(TAG,"reply: " + strResult);
        return strResult;
    }

    /**
     * liveid is appended with no separator. For example, relative_url "svod/playstr/" and liveid
     * "abc" give the host followed by "svod/playstr/abc".
     */
    public static void asyn_http_get(String relative_url, String liveid, StringResultCallack callack)
    {
        new AsyncTaskHttpClient(getAbsoluteUrl(relative_url) + liveid, callack).execute();
    }

    /**
     * url is used as given and must already be absolute.
     */
    public static void asyn_http_get(String url, StringResultCallack callack)
    {
        new AsyncTaskHttpClient(url, callack).execute();
    }

    /**
     * The upload starts at once. progress and result are delivered on the main thread through
     * onProgressUpdate and onPostExecute.
     */
    public static void upload_file(String url, String filepath, UploadResultCallack callback)
    {
        new UploadFileAsyncTask(url, filepath, callback).execute();
    }

    private static String getAbsoluteUrl(String relativeUrl)
    {
        return PPYUN_HOST + relativeUrl;
    }

    /**
     * The GET itself runs in doInBackground. onPostExecute then passes the body on, on the main
     * thread.
     */
    private static class AsyncTaskHttpClient extends AsyncTask<Integer, Integer, String>
    {
        private String mUrl;
        private StringResultCallack mCallback;

        public AsyncTaskHttpClient(String url, StringResultCallack callack)
        {
            super();
            mUrl = url;
            mCallback = callack;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(Integer... params)
        {
            return PPYRestApi.sync_http_get(mUrl);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {

        }

        @Override
        protected void onPostExecute(String result)
        {
            // The error code is -1 whether or not the request worked, so callers judge by the
            // body. A failed request arrives as "".
            if(mCallback != null)
                mCallback.result(-1, result);
        }
    }

    public interface StringResultCallack
    {
        public void result(int errcode, String response);
    }

    public interface UploadResultCallack
    {
        public void result(int errcode, String response);
        public void progress(int cur);
    }




    /**
     * Streams the file as the POST body in 1024-byte chunks, publishing a percentage after each
     * chunk, then reads the reply into a UTF-8 string.
     */
    private static class UploadFileAsyncTask extends AsyncTask<Integer, Integer, String>{
        private String mUrl;
        private String mFilepath;
        private UploadResultCallack mCallback;
        /**
         * Holds the last percentage published. It ends at 100 on every path out of doInBackground.
         */
        private int mProgressValue = 0;

        public UploadFileAsyncTask( String url,  String filepath, UploadResultCallack callack)
        {
            super();
            mUrl = url;
            mFilepath = filepath;
            mCallback = callack;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(Integer... params) {
            File fDataFile = new File(mFilepath);
            // A missing, non-regular or unreadable file skips the request entirely and falls
            // through to the final 100% and "", which onPostExecute reports as -1.
            if (fDataFile.exists() && fDataFile.isFile() && fDataFile.canRead()) {
                HttpURLConnection connection = null;
                InputStream ins = null;
                try {
                    ins = new FileInputStream(fDataFile);
                    // available() is taken as the total byte count for both Content-Length and the
                    // percentage below. With that fixed length the body is streamed, not buffered, so
                    // the percentage follows what is sent.
                    int filelength = ins.available();
                    connection = (HttpURLConnection) new URL(mUrl).openConnection();

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("connection", "keep-alive");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    // Content-Length is fixed to filelength, so the bytes written below must add
                    // up to exactly that count.
                    connection.setFixedLengthStreamingMode(filelength);
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    long total = 0;
                    while ((len = ins.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        total += len;
                        // total is a long, so 100*total is computed in long before dividing. For a
                        // 2048-byte file the first 1024-byte chunk gives 100*1024/2048 = 50, and
                        // the second gives 100.
                        mProgressValue = (int) (100 * total/filelength);
                        Log.d(TAG, "total=" + total + " len=" + len + " mProgressValue=" + mProgressValue + " filelength=" + filelength);
                        // Each value reaches the callback through onProgressUpdate on the main
                        // thread.
                        publishProgress(mProgressValue);
                    }
                    ins.close();
                    os.flush();
                    os.close();
                    // A status other than 200 leaves the try block and ends at the final 100% and
                    // "".
                    if (200 == connection.getResponseCode()) {
                        InputStream is = connection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        buffer = new byte[1024];
                        len = 0;

                        while (-1 != (len = is.read(buffer))) {
                            baos.write(buffer, 0, len);
                        }
                        // 100 is published here only once the whole reply has been read.
                        mProgressValue = 100;
                        publishProgress(mProgressValue);
                        String s = baos.toString("utf-8");
                        baos.flush();
                        baos.close();
                        return s;
                    } else {
                        Log.d("PPYLog", "post url=" + mUrl + " fail");
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (ins != null) {
                        try { ins.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // Reached when the file is unusable, the status is not 200, or an exception was
            // caught. The UI still sees 100% and then an empty result.
            mProgressValue = 100;
            publishProgress(mProgressValue);
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // values[0] is the percentage computed in doInBackground.
            if(mCallback != null)
                mCallback.progress(values[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A non-empty reply is read as JSON, and its err and msg become the callback's errcode
            // and response. An empty result, or a reply that is not a JSON object, yields -1 with
            // the raw string.
            if(result != null && !result.isEmpty())
            {
                JSONObject json = parseReply(result);
                if(json != null) {
                    // fastjson's getIntValue gives 0 when "err" is absent, so a reply without it
                    // is reported as code 0 with its msg.
                    int err = json.getIntValue("err");
                    String msg = json.getString("msg");
                    if(mCallback != null)
                        mCallback.result(err, msg);
                    return;
                }
            }

            if(mCallback != null)
                mCallback.result(-1, result);
        }
    }


    /**
     * A reply that is not a JSON object gives null, as an empty parse does.
     */
    private static JSONObject parseReply(String reply){
        try {
            return JSON.parseObject(reply);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * time must be a decimal count of milliseconds, because Long.parseLong throws on null or
     * non-numeric text. "kk" prints the hour as 1 to 24 in the device's time zone.
     */
    public static String formatDate(String time){
        long lTime = Long.parseLong(time) ;
        return (String) DateFormat.format("yyyy-MM-dd kk:mm",lTime) ;
    }

    /**
     * page_index is sent as page_num. On err 0 the callback gets 0 and a list, possibly empty.
     * Otherwise it gets err and null. An empty reply, or one that is not a JSON object, calls
     * nothing.
     */
    public static void get_video_list(int page_index, int page_size, final ArrayListResultCallack<VideoItemInfo> resultCallack)
    {
        // For example, page 1 with size 20 appends "svod/list?page_num=1&page_size=20" to the
        // host.
        String url = PPYUN_HOST_EX + VIDEO_LIST_EX + "?page_num="+page_index+"&page_size="+page_size;
        asyn_http_get(url, new StringResultCallack() {
            @Override
            public void result(int errcode, String response) {
                // errcode from asyn_http_get is ignored because it is always -1. Only the body
                // matters here.
                if(response != null && !response.isEmpty())
                {
                    JSONObject json = parseReply(response);
                    if(json != null) {
                        int err = json.getIntValue("err");
                        if(err == 0)
                        {
                            JSONArray data = json.getJSONArray("data");
                            ArrayList<VideoItemInfo> itemInfos = new ArrayList<VideoItemInfo>();
                            if(data != null)
                            {
                                // data.size() is read on each pass. Entries that are null, or that
                                // lack an "id", are skipped silently, so the list can be shorter
                                // than the array.
                                for(int i=0; i<data.size(); i++)
                                {
                                    JSONObject object = data.getJSONObject(i);
                                    if(object != null)
                                    {
                                        String uuid = object.getString("id");
                                        if(uuid != null && !uuid.isEmpty())
                                        {
                                            // cover_image is preferred, and screen_shot is used
                                            // only when cover_image is missing or empty.
                                            String screen_url = object.getString("cover_image");
                                            if((screen_url == null) || screen_url.isEmpty())
                                                screen_url = object.getString("screen_shot");
                                            // Any non-empty value not already starting with
                                            // "http:" gains that prefix. For example, a value
                                            // beginning with "//" becomes an http URL.
                                            if(screen_url != null && !screen_url.isEmpty() && !screen_url.startsWith("http:"))
                                                screen_url = "http:" + screen_url;
                                            String createTime =  object.getString("create_time");
                                            // A missing or non-numeric create_time throws from
                                            // formatDate here, out of the callback.
                                            String createTimeText = formatDate(createTime);

                                            itemInfos.add(new VideoItemInfo(uuid, "", screen_url,createTimeText, object.getString("channel_web_id")));
                                        }
                                    }
                                }
                            }

                            // A reply with err 0 but no "data" array still reports 0, with an
                            // empty list.
                            if(resultCallack != null)
                                resultCallack.result(0, itemInfos);
                        }
                        else
                        {
                            if(resultCallack != null)
                                resultCallack.result(err, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only builds a player URL from the channel id plus ".m3u8". No request is made.
     */
    public static String get_m3u8Url(String channel_web_id)
    {
        return "http://player.video-cloud.example/svc/m3u8player/pl/" + channel_web_id +".m3u8";
    }

    /**
     * On err 0 the callback gets 0 and data.svod_url. Otherwise it gets err and msg. An empty
     * reply, or one that is not a JSON object, calls nothing.
     */
    public static void get_play_url(String channel_web_id, final StringResultCallack callback)
    {
        // The channel id is appended directly after "svod/playstr/".
        final String url = PPYUN_HOST_EX + GET_VIDEO_URL + channel_web_id ;
        asyn_http_get(url, new StringResultCallack() {
            @Override
            public void result(int errcode, String response) {
                if(response != null && !response.isEmpty())
                {
                    JSONObject json = parseReply(response);
                    if(json != null) {
                        int err = json.getIntValue("err");
                        if(err == 0) {
                            // svod_url is read from the nested "data" object of the reply.
                            String svod_url = json.getJSONObject("data").getString("svod_url");
                            if(callback != null)
                                callback.result(0, svod_url);
                        }
                        else
                        {
                            String msg = json.getString("msg");
                            if(callback != null)
                                callback.result(err,msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the absolute upload endpoint. No request is made here.
     */
    public static String get_upload_token_url()
    {
        return PPYUN_HOST_EX + UPTOKEN_EX;
    }



}
