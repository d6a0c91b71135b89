/*
 * Static network helpers built on OkHttp: connectivity checks, opening links in a browser, GET and
 * POST calls, and checking RSA-signed server replies. Several request methods take a path plus an
 * ordered array of server base URLs. They build each full URL as base plus path and move to the
 * next base after an exception or an unaccepted reply, so array order sets priority. Each call
 * builds its own OkHttpClient with the same timeouts and adds the User-Agent from getUserAgent.
 * Text or bytes in the form signature;payload can then be passed to verifyServerAuthentication,
 * which checks the signature against a public key read from the app assets.
 */
package pl.bramevex.myconf.common.http;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import android.util.Base64;

/**
 * Holds no instance state: every member is static, and each request method builds its own client,
 * so calls share nothing but the constants below.
 */
public class HttpConnector {

    /**
     * The read timeout here and the connect timeout on the next line are applied to every
     * OkHttpClient built in this class.
     */
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final String TAG = HttpConnector.class.getSimpleName();
    /**
     * The octet-stream type is used by the byte-array POST and the JSON type by the JSON POST; for
     * a String body OkHttp encodes the text in the charset named here.
     */
    private static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream; charset=utf-8");
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Asset name of the key bytes that getPublicKeyFromAssets parses as an X.509-encoded RSA
     * public key.
     */
    private static final String PUB_KEY = "pu_key.der.zip";

    /**
     * True when there is an active network that is connected or still connecting; with no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Checks only the type of the active network, not whether it is connected; returns false when
     * no network is active.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Any exception ends in a short toast instead of a crash, including a null url failing at
     * startsWith or no app to handle ACTION_VIEW.
     */
    public static void openLinkInBrowser(Context context, String url) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when the context is not an Activity, because starting an activity from such a
            // context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.unsupported_url_fromat), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GETs base + url from each server in order and returns the body text. It stops at the first
     * 200 with a non-empty body, or after the last server answers. textResult keeps the body of
     * the latest attempt that got one, so if the final server throws, an earlier non-200 or empty
     * body is returned. The result is null only when no attempt produced a body.
     */
    public static String tryToGetContentAsString(String url, String[] availableServers, ProgressPublisher progressPublisher) {
        boolean isRepeat = true;
        String textResult = null;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        int i = 0;
        while (isRepeat && availableServers.length > i) {
            // j is the 1-based attempt number; j == availableServers.length marks the last server.
            int j = ++i;
            String totalURL = availableServers[j - 1] + url;

            try {
                Response response = client.newCall(new Request.Builder()
                        .addHeader("User-Agent", getUserAgent())
                        .url(totalURL)
                        .build()).execute();

                // string() reads the whole body into memory and releases the response.
                textResult = response.body().string();

                // With three servers, a 500 from the first and a 200 with text from the second
                // stop the loop at j = 2; a 404 from the third would also stop it, since j == 3 is
                // the last.
                if ((response.code() == 200 && textResult != null && !textResult.isEmpty()) || availableServers.length == j) {
                    isRepeat = false;
                }
            } catch (IOException e) {
                // Timeouts and connection failures land here; the loop then tries the next server.
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
            } catch (IllegalArgumentException e) {
                // Request.Builder.url throws this for a malformed URL, and that server is skipped.
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString"+totalURL);
            }
        }

        return textResult;
    }

    /**
     * Single GET with no retry or status check: any status returns its body, and only a failure to
     * connect, read or parse the URL gives null.
     */
    public static String tryToGetContentAsString(String url, ProgressPublisher progressPublisher) {
        String textResult = null;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .addHeader("User-Agent", getUserAgent())
                .url(url).build();
        try {
            Response response = client.newCall(request).execute();
            textResult = response.body().string();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString"+url);
        }

        return textResult;
    }

    public static String tryToGetContentAsString(String url, Headers headers, ProgressPublisher progressPublisher) {
        String textResult = null;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        // headers(...) replaces everything on the builder, so it must run before User-Agent is
        // added, or User-Agent would be dropped.
        Request request = new Request.Builder()
                .headers(headers)
                .addHeader("User-Agent", getUserAgent())
                .url(url).build();
        try {
            Response response = client.newCall(request).execute();
            textResult = response.body().string();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString"+url);
        }

        return textResult;
    }

    /**
     * Downloads base + url from each server in order into one in-memory buffer, stopping at the
     * first 200 or after the last server. The returned stream is never null and holds only what
     * the latest attempt read.
     */
    public static ByteArrayOutputStream tryToGetContentAsByteStream(String url, String[] availableServers, ProgressPublisher progressPublisher) {
        boolean isRepeat = true;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        Request request;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        int i = 0;
        while (isRepeat && availableServers.length > i) {
            int j = ++i;
            String urlF = availableServers[j - 1] + url;
            request = new Request.Builder()
                    .addHeader("User-Agent", getUserAgent())
                    .url(urlF).build();
            try {
                // Clearing here drops bytes from an earlier server's attempt before the next
                // download starts.
                byteArrayOutputStream.reset();
                Response response = client.newCall(request).execute();

                inputStream = response.body().byteStream();

                byte[] buffer = new byte[1024];
                int readed = 0;
                int lastPrc = 0;
                // contentLength is -1 when the server sends no length, which turns progress
                // reporting off.
                long max = response.body().contentLength();
                long lastCheck = new Date().getTime();

                while ((readed = inputStream.read(buffer)) != -1) {
                    if (readed > 0) {
                        byteArrayOutputStream.write(buffer, 0, readed);
                        buffer = new byte[1024];

                        // report progress at most once per second
                        if (progressPublisher != null && max != -1 && new Date().getTime() - lastCheck > 1000) {
                            lastCheck = new Date().getTime();
                            // Percentage received so far: 51200 of 102400 bytes gives (51200 /
                            // 102400) * 100 = 50; lastPrc keeps the same value from being sent
                            // twice.
                            int progr = (int) (((float) byteArrayOutputStream.size() / (float) max) * 100);
                            if (lastPrc != progr) {
                                progressPublisher.onProgress(progr);
                                lastPrc = progr;
                            }
                        }
                    }
                }

                // A non-200 reply from a server other than the last leads to a retry on the next
                // one, and the reset above then discards the bytes read here.
                if ((response.code() == 200 && inputStream != null) || availableServers.length == j) {
                    isRepeat = false;
                }

            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsByteStream");
            } finally {
                // inputStream is declared outside the loop so this block can close it after both a
                // finished read and an exception.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsByteStream");
                    }
                }
            }
        }

        return byteArrayOutputStream;
    }

    /**
     * Sends the form to base + mainUrl for each server in order and returns the body text of the
     * first 2xx response, closing each rejected one; returns null when no server succeeds.
     */
    public static String sendPost(String mainUrl, String[] availableServers, Map<String, String> namedValues) {
        Request.Builder request = null;
        Response response = null;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        request = new Request.Builder();
        request.addHeader("User-Agent", getUserAgent());

        // With null or empty values no body is attached, and the builder keeps its default GET
        // method.
        if (namedValues!=null && namedValues.size()>0) {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> entry : namedValues.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
            request.post(body.build());
        }

        for (int i = 0, max = availableServers.length - 1; i <= max; i++) {
            String url = availableServers[i] + mainUrl;

            try {
                // The same builder is reused, so only the URL changes per server and the headers
                // and body stay.
                request.url(url);
                response = client.newCall(request.build()).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
                // Frees the connection of a rejected response before the next server is tried.
                response.close();

            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something goes wrong with sendPost");
            } catch (Exception e) {
                // Any other exception also only moves on to the next server.
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something goes wrong with sendPost method");
            }
        }

        return null;
    }

    /**
     * Posts jsonBody as JSON to base + mainUrl for each server in order and returns the Response
     * itself. It stops at the first 2xx or after the last server answers, so an unsuccessful reply
     * from the last server is returned too. The caller owns the returned Response and must close
     * it; null comes back only when every attempt threw.
     */
    public static Response sendPost(String mainUrl, String[] availableServers, Headers headers, String jsonBody) {
        Response response = null;
        boolean isRepeat = true;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder request = new Request.Builder();

        // headers() replaces all builder headers, so it runs before User-Agent is added.
        if (headers!=null && headers.size()>0) {
            request.headers(headers);
        }

        request.addHeader("User-Agent", getUserAgent());
        request.post(RequestBody.create(MEDIA_TYPE_JSON, jsonBody));

        int i=0;
        while (isRepeat && i < availableServers.length) {
            int j=++i;
            String url = availableServers[j-1] + mainUrl;
            try {
                request.url(url);
                Response next = client.newCall(request.build()).execute();
                // The previous reply is closed only once a new one exists, so the latest received
                // reply is still returned if later servers throw.
                if (response != null) {
                    response.close();
                }
                response = next;

                if (response.isSuccessful() || j==availableServers.length) {
                    isRepeat=false;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Wrong URL passed to sendPost method: " + url);
            }
        }

        return response;
    }

    /**
     * Posts the raw bytes to the full mainUrl with no retry. Returns the Response for the caller
     * to close whatever its status, or null on a connection or URL error.
     */
    public static Response sendPost(String mainUrl, Headers headers, byte[] body) {
        Response response = null;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder request = new Request.Builder();

        if (headers!=null && headers.size()>0) {
            request.headers(headers);
        }

        request.addHeader("User-Agent", getUserAgent());
        request.addHeader("Transfer-Encoding", "chunked");

        request.post(RequestBody.create(MEDIA_TYPE_OCTET_STREAM, body));

        try {
            request.url(mainUrl);
            response = client.newCall(request.build()).execute();

            return response;

        } catch (IOException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Wrong URL passed to sendPost method: " + mainUrl);
        }

        return null;
    }

    /**
     * Probes each base with checkServer in order and returns base + serviceUrl for the first that
     * answers 200. With servers A, B and C, a failing A and a working B give B + serviceUrl. When
     * none answer 200, the last base is still returned because the loop also breaks at the last
     * index. An empty array throws ArrayIndexOutOfBoundsException on the first probe.
     */
    public static String tryToChooseServer(String serviceUrl, String[] availableServers) {
        boolean serverWorks = false;
        int i=0;
        while (!serverWorks || i < availableServers.length) {

            serverWorks = checkServer(availableServers[i] + serviceUrl);

            if (serverWorks || i == availableServers.length-1) {
                break;
            }

            ++i;
        }

        return availableServers[ i ] + serviceUrl;
    }

    /**
     * True only for a 200 from a plain HttpURLConnection GET; any exception, such as a malformed
     * URL or no connection, is printed and gives false.
     */
    private static boolean checkServer(String urlParam) {
        boolean works = false;
        HttpURLConnection connection = null;

        try {
            try {
                URL url = new URL(urlParam);
                connection = (HttpURLConnection) url.openConnection();
                works = (connection.getResponseCode() == 200);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return works;
    }


    /**
     * Expects result as signature;content, split at the first ';'. The text before it is Base64 of
     * a SHA1withRSA signature over the UTF-8 bytes of the text after it; for "sig;data", "sig" is
     * checked against "data". Returns false for null, empty or ';'-less input, and on any
     * exception such as bad Base64 or an unreadable key asset.
     */
    public static boolean verifyServerAuthentication(Context context, String result) {

        try {
            if ((result!=null && result.length()>0)) {
                int questionMarkIndex=result.indexOf(';');

                if (questionMarkIndex!=-1) {
                    String signature = result.substring(0, questionMarkIndex);
                    String content = result.substring(questionMarkIndex+1);

                    RSAPublicKey key = (RSAPublicKey)getPublicKeyFromAssets(context);

                    Signature sig = Signature.getInstance("SHA1withRSA");
                    sig.initVerify(key);
                    sig.update(content.getBytes("UTF-8"));
                    boolean isServerVerify = sig.verify(Base64.decode(signature, 0));

                    if (isServerVerify) {
                        Log.v(HttpConnector.class.getName(), "Server Verified [String]");
                    }

                    return isServerVerify;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Byte version of the check. It splits at the first ';' and verifies the bytes after it
     * against the Base64 signature before it. Only on success does it return a new array holding
     * those bytes; null comes back for empty input, no ';', a ';' at index 0, a failed check or
     * any exception.
     */
    public static byte[] verifyServerAuthentication(Context context, ByteArrayOutputStream content) {

        try {
            if ((content != null && content.size()>0)) {

                byte[] bytes = content.toByteArray();
                // Closing a ByteArrayOutputStream has no effect, so the caller's stream stays
                // usable.
                content.close();

                String resultSTR="";
                int questionMarkIndex = 0;

                // Decodes ever longer prefixes with the default charset until one ends in ';'; for
                // "sig;data" the match is at i = 3, giving resultSTR "sig".
                for (int i=0, max=bytes.length; i<max; i++) {
                    String res = new String(bytes, 0, i+1);
                    if (res.endsWith(";")) {
                        questionMarkIndex=i;
                        resultSTR = res.substring(0, res.length()-1);
                        break;
                    }
                }

                if (resultSTR.length()<1) {
                    return null;
                }

                RSAPublicKey key = (RSAPublicKey)getPublicKeyFromAssets(context);

                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(key);
                // Covers the bytes from questionMarkIndex + 1 to the end: for "sig;data" that is
                // offset 4 and length 8 - 4 = 4, the bytes of "data".
                sig.update(bytes, questionMarkIndex+1, bytes.length-(questionMarkIndex+1));
                boolean isServerVerify = sig.verify(Base64.decode(resultSTR, 0));

                if (isServerVerify) {
                    byte[] responseBody = new byte[bytes.length-(questionMarkIndex+1)];
                    System.arraycopy(bytes, questionMarkIndex+1, responseBody, 0, responseBody.length);
                    Log.v(HttpConnector.class.getName(), "Server Verified [bytes]");
                    return responseBody;
                }

                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the whole asset into memory and parses it as an X.509 SubjectPublicKeyInfo RSA key.
     * The asset is read again on each verification, and callers cast the result to RSAPublicKey.
     */
    private static PublicKey getPublicKeyFromAssets(Context context) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        InputStream pubKeyFIN = context.getAssets().open(PUB_KEY);
        byte[] buffer = new byte[1024];
        int readed = 0;
        ByteArrayOutputStream pubKeyOS = new ByteArrayOutputStream();
        while ((readed = pubKeyFIN.read(buffer)) != -1) {
            if (readed > 0) {
                pubKeyOS.write(buffer, 0, readed);
                buffer = new byte[1024];
            }
        }
        byte[] pubkey = pubKeyOS.toByteArray();
        pubKeyFIN.close();

        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkey);
        KeyFactory factory = KeyFactory.getInstance("RSA");

        return factory.generatePublic(spec);
    }

    /**
     * Builds the fixed prefix followed by "(Android <release>; <device>[ <model>][ <product>])",
     * leaving out model or product when it equals the device name. Release "10", device "a1",
     * model "a1" and product "b2" give "(Android 10; a1 b2)" after the prefix.
     */
    private static String getUserAgent() {
        StringBuilder result = new StringBuilder(64);
        result.append("c4me_and/3.46 (Android ");

        String version = Build.VERSION.RELEASE;
        String codeName = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        if (codeName.equals(model))
            model = null;

        if (codeName.equals(product))
            product = null;

        result.append(version);
        result.append("; ");
        result.append(codeName);

        if (model != null) {
            result.append(" ");
            result.append(model);
        }

        if (product != null) {
            result.append(" ");
            result.append(product);
        }

        result.append(")");

        return result.toString();
    }

    /**
     * Receives download progress as a whole percentage from tryToGetContentAsByteStream, which
     * calls it only when the body length is known and the publisher is not null.
     */
    public interface ProgressPublisher {
        void onProgress(int progress);
    }
}
