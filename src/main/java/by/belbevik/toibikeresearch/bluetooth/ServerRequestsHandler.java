/*
 * Sends JSON to a server by HTTP POST through OkHttp and returns the reply body as a string. The
 * class holds only static members. init creates the shared logger and must run before postRequest
 * hits a socket timeout, since that path logs through it.
 */
package by.belbevik.toibikeresearch.bluetooth;

import by.belbevik.toibikeresearch.logging.LogHelperCsv;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ServerRequestsHandler{
    public static final String LOG_TAG = "ServerRequestsHandler";
        private static final int TIMEOUT_MILLISEC = 10 * 1000;
    public static LogHelperCsv logHelper;// нужен для логов
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static void init() {
        if (logHelper == null)
            logHelper = new LogHelperCsv(LOG_TAG);
    }

    public static String postRequest(String url, String json) throws IOException {
        // A fresh client is built for every call, with 600-second connect, read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .writeTimeout(600, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(JSON, json);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // This text is returned only when the socket times out; other IOExceptions reach the
        // caller. The HTTP status is not checked, so an error body comes back like a success.
        String strResponce = "request has not been performed properly";
        try {
            Response response = client.newCall(request).execute();
            strResponce = response.body().string();
        }catch (SocketTimeoutException ste){
            ste.printStackTrace();
            logHelper.errMessage("##### SOCKET TIMEOUT" + "ERROR #####");
        }

        return strResponce;
    }


}
