package com.nortevia.xecure.yessign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.Base64;
import com.nortevia.xecure.util.XSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 공동인증서 서비스 연동을 위한 유틸리티 클래스이다.
 */
public class YessignApplicationUtil {

    private static final String SERVER_APPLICATION_LIST_REAL = "https://www.yessign.or.kr";

    private static final String FILE_APPLICATION_LIST = "yessign-cert-client.txt";
    private static final String FILE_APPLICATION_LIST_SIG = "yessign-cert-client-sig.txt";
    private static final String PUBKEY_APPLICATION_LIST_REAL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAprDM6HH5rtaSWC1ZIQft6pRX8e8nj8fIa+LZJ3RYM1Zf9BCNLbpjYZzTKsWsIUis/4X04cHI8b2D7LzKWZP5S7muPH/APyZB4gk05rW3J+3gPccegKwr0IWrBJiBvsrBBgAoyjFEZcBrgdmZAdjwM8RVPzo7+lXzCdprJ0ql91ksnI/SHmp96ilEf3jgxXsqqaZcrQWfHOw2qObmTtA/oVt2vQF112Hq4tvVJztJxfPqGBJ/iNE8Lq08A0V9zUBWU1kc+xQL1ihTBq3AmdwVh+kIyxOBUwYGdt4lGkh0zjus8btlwg1uGVyRjXuwfDgoRy2Qovyq3Aw4LdFFcnfaHwIDAQAB";
    private static final String PUBKEY_APPLICATION_LIST_TEST = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8xNGlJtVEONrpCv1bgDm2t5q00FLrcreiKkhtzJH0y9la9WCY+SesvAeivdoKJ4nVmkUb82p9BheMKKjVtRRQf8TzSSN83IPkS0hGsSvXNnElUwAdBJq4NaKHPr+Esp1NegrfuJeDDMjFTHvHhbxYO0svMHsSMjVNfM2/W+vpQiB07QfJDotPAtTUxncv/nCqsWwXH2MV4/wG/1rHYpapvUAnGcM9PvKuicXRECKSZkSbPTf40J0jufTSWN52n2KYHM/ziXfd0hDL3kzy6r3cfu11FY1aIuJQwvtmiftffXfKZEshdgoB1Ph4Ut8EDs2H1tIahtIt69EcpEiZXj03QIDAQAB";
    private static final String ELEMENT_APPLICATION_LIST = "GW-APP";

    private static final int CONNECT_TIMEOUT = 5000; /* 5 Seconds */
    private static final int READ_TIMEOUT = 5000; /* 5 Seconds */

    // 파일이름 prefix
    private static final String FILE_PREFIX_REAL = "real-"; // 운영 환경
    private static final String FILE_PREFIX_TEST = "test-"; // 테스트환경

    /** 서버로부터 받아오는 작업의 완료를 알려주는 콜백 인터페이스이다. */
    public interface OnCompleteListener<T> {

        /**
         * 작업이 끝나면 호출된다.
         * 
         * @param data 작업의 결과물의 참조값.
         * @param exception 작업 도중 발생된 예외. 성공시 null이다.
         */
        public void onComplete(T data, Exception exception);
    }

    /**
     * 공동인증서 서버로부터 신뢰 가능한 애플리케이션 정보 리스트와 전자서명 값을 받아오고 서명을 확인한 후 해당 컨텐츠를 로컬에 저장한다.
     * 서버로부터 리스트의 수신에 실패할 경우 로컬의 리스트가 제공될 것이다. 작업은 별도의 쓰레드에서 실행된다.
     * 
     * @param context 컨텍스트의 참조값이다.
     * @param testConfiguration 개발, 테스트환경을 위한 설정이다. true : 테스트환경 공개키로 서명을 확인하고, 로컬에는 테스트환경 파일 prefix로
     *            저장된 리스트를 사용한다. false : 운영환경 공개키와 운영환경 파일 prefix를 사용한다.
     * 
     * @param listener 작업이 완료되면 호출될 콜백의 참조값이다.
     */
    public static void queryTrustedApplicationList(final Context context, final boolean testConfiguration, final OnCompleteListener<byte[]> listener) {
        URL listUrl;
        URL signatureUrl;

        try {
            String sServerUrl = SERVER_APPLICATION_LIST_REAL;
            listUrl = new URL(sServerUrl + "/" + YessignApplicationUtil.FILE_APPLICATION_LIST);
            signatureUrl = new URL(sServerUrl + "/" + YessignApplicationUtil.FILE_APPLICATION_LIST_SIG);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        // doInBackground runs on a worker thread, and onPostExecute and the listener run on the
        // main thread. Local file reads, signature checks and file writes therefore happen on the
        // main thread.
        AsyncTask<URL, Void, List<byte[]>> task = new AsyncTask<URL, Void, List<byte[]>>() {

            private Exception exception;

            @Override
            protected List<byte[]> doInBackground(URL... params) {
                // A null result means the server copy is unusable and the local copy is tried. A
                // non-null result always holds two entries: the list, then the signature.
                List<byte[]> result = null;

                if (checkNetworkStatus(context) == false) {
                    this.exception = new IOException(context.getString(R.string.message_fail_internet_connection));
                } else {
                    result = new ArrayList<byte[]>();
                    HttpURLConnection[] connections = new HttpURLConnection[params.length];

                    try {
                        // The files are fetched one after another. Any non-200 response or IO
                        // error drops both, so a new list is never paired with an old signature.
                        for (int i = 0; i < params.length; i++) {
                            connections[i] = (HttpURLConnection) params[i].openConnection();
                            connections[i].setConnectTimeout(CONNECT_TIMEOUT);
                            connections[i].setReadTimeout(READ_TIMEOUT);
                            connections[i].setUseCaches(false);

                            // A connection that fails here is already stored in the array, so the
                            // finally block still disconnects it.
                            int responseCode = connections[i].getResponseCode();

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                // queryFile logs read errors and returns null instead of throwing.
                                // That null is stored and later fails the signature check.
                                result.add(this.queryFile(connections[i]));
                            } else {
                                throw new IOException(context.getString(R.string.message_response_code) + connections[i].getResponseCode());
                            }
                        }
                    } catch (java.io.IOException e) {
                        this.exception = new IOException(context.getString(R.string.message_fail_fetch_trusted_app_list) + e.getMessage());
                        // A partial result is discarded so onPostExecute falls back to the stored
                        // copy.
                        result = null;
                    } finally {
                        for (int i = 0; i < params.length; i++) {
                            if (connections[i] != null) {
                                connections[i].disconnect();
                            }
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<byte[]> result) {
                // resultByte is the verified list handed to the listener. mException keeps the
                // server-side failure so it can be reported if the local fallback also fails.
                byte[] resultByte = null;
                Exception mException = this.exception;
                // 로컬 파일이름 prefix
                String prefix = "";

                // The server copy is used only if its signature verifies with the key for the
                // selected environment.
                if (result != null) {
                    // 서버에서 받아온 리스트를 확인
                    if (isValidTrustApplicationList(result.get(0), result.get(1), testConfiguration) == true) { // 서버로부터 정보를 받아와 맞는 정보인지 확인한다.
                        resultByte = result.get(0); // 정보가 맞다면 resultByte에 저장
                    } else {
                        // Clearing result stops an unverified list from being written over the
                        // stored copy.
                        result = null;
                        mException = new IOException(context.getString(R.string.message_invalid_trusted_app_list_signature));
                    }
                }

                // This covers a fetch failure and a signature mismatch. The last stored copy for
                // the same environment prefix is used instead.
                if (resultByte == null) { // 서버로 부터 정보를 받아오지 못했을 때
                    byte[] config;
                    byte[] sig;

                    try {
                        if (testConfiguration == false) { // 운영환경쪽을 설정값으로 세팅 했다면 파일이름에 운영환경 파일 prefix를 붙인다.
                            prefix = FILE_PREFIX_REAL;
                        } else { // 테스트환경쪽을 설정값으로 세팅 했다면 파일이름에 테스트환경 파일 prefix를 붙인다.
                            prefix = FILE_PREFIX_TEST;
                        }

                        // loadFile logs read errors and returns null, so a missing file usually
                        // reaches the signature check as null rather than this catch.
                        config = loadFile(context, prefix + FILE_APPLICATION_LIST);
                        sig = loadFile(context, prefix + FILE_APPLICATION_LIST_SIG);
                    } catch (java.io.IOException e) {
                        listener.onComplete(null, mException);

                        return;
                    }

                    // 로컬로 부터 받아온 리스트를 확인
                    if (isValidTrustApplicationList(config, sig, testConfiguration) == true) {
                        resultByte = config;
                    } else {
                        listener.onComplete(null, mException);

                        return;
                    }
                }

                // Only a server pair that passed verification is saved, and always as list plus
                // signature. Write errors are only logged.
                if (result != null) { // 성공적으로 리스트를 받아오고 확인했다면 저장.
                    try {
                        if (testConfiguration == false) { // 운영환경쪽을 설정값으로 세팅 했다면 파일이름에 운영환경 파일 prefix를 붙인다.
                            prefix = FILE_PREFIX_REAL;
                        } else { // 테스트환경쪽을 설정값으로 세팅 했다면 파일이름에 테스트환경 파일 prefix를 붙인다.
                            prefix = FILE_PREFIX_TEST;
                        }
                        saveFile(context, prefix + FILE_APPLICATION_LIST, result.get(0));
                        saveFile(context, prefix + FILE_APPLICATION_LIST_SIG, result.get(1));
                    } catch (java.io.IOException e) {
                        XSLog.e(e.getMessage());
                    }
                }
                // A valid stored copy is reported with a null exception, even when the server
                // fetch failed.
                listener.onComplete(resultByte, null);
            }

            private byte[] queryFile(HttpURLConnection connection) throws IOException {
                InputStream inputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                byte[] data = null;
                try {
                    byte[] buffer = new byte[1024 * 4];

                    inputStream = connection.getInputStream();
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    int readSize;
                    while ((readSize = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, readSize);
                    }
                    data = byteArrayOutputStream.toByteArray();

                } catch (IOException e) {
                    XSLog.e("queryFile read Error");
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            XSLog.e("InputStream close error");
                        }
                    }

                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            XSLog.e("ByteArrayOutputStream close error");
                        }
                    }
                }

                return data;
            }
        };

        // The argument order fixes result index 0 as the list and index 1 as the signature.
        task.execute(listUrl, signatureUrl);
    }

    /**
     * 인자로 주어진 암시적 인텐트와 매칭되는 신뢰 가능한 애플리케이션을 찾고 이를 매칭하는 명시적 인텐트를 반환한다. 만일 package 이름이 지정되는 경우 해당 이름과
     * 매칭되는 애플리케이션에 대해서만 확인이 수행되고, 이 값이 null이라면 디바이스에 설치된 전체 애플리케이션에 대해 확인을 수행한다. 반환된 인텐트는 그대로 Android Activity를
     * 실행시키기 위해 사용될 수 있다.
     * 
     * @param context 컨텍스트의 참조값이다.
     * @param trustedApplicationList 공동인증서에서 받은 신뢰 앱 리스트
     * @param intent 암시적 인텐트이다.
     * @param packageName package 이름이다. 만일 package 이름이 지정되는 경우 해당 이름과 매칭되는 애플리케이션에 대해서만 확인이 수행되고, 이 값이
     *            null이라면 디바이스에 설치된 전체 애플리케이션에 대해 확인을 수행한다.
     * 
     * @return 신뢰 가능한 애플리케이션과 매칭되는 명시적 인텐트, 만일 없다면 null이다.
     */
    public static Intent getExplicitIntent(Context context, byte[] trustedApplicationList, Intent intent, String packageName) {
        String intentPackageName = null;
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            // The package's own signing certificates are checked against the list, not just the
            // name.
            if (packageName == null || resolveInfo.activityInfo.packageName.equals(packageName)) {
                Signature[] signatures = null;

                try {
                    // A package that disappears between the query and this lookup ends the call
                    // with an unchecked exception.
                    signatures = context.getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException(e);
                }
                if (isTrustedApplication(trustedApplicationList, resolveInfo.activityInfo.packageName, signatures) == true
                        && isMasterKeyExploitApplication(context, resolveInfo.activityInfo.packageName) == false) {
                    // If several activities qualify, the one resolved last wins.
                    intentPackageName = resolveInfo.activityInfo.packageName;
                }
            }
        }

        if (intentPackageName == null) {
            return null;
        } else {
            // The caller's implicit intent is left unchanged. Only the copy is pinned to the
            // trusted package.
            Intent explicitIntent = (Intent) intent.clone();

            explicitIntent.setPackage(intentPackageName);

            return explicitIntent;
        }
    }

    /**
     * 인텐트를 보낸 애플리케이션의 package 이름으로 해당 인텐트 요청이 신뢰 가능한 애플리케이션으로부터 온 요청인지 확인한다.
     * 
     * @param context 컨텍스트의 참조값이다.
     * @param trustedApplicationList 공동인증서에서 받은 신뢰 앱 리스트
     * @param packageName 암시적 인텐트를 보낸 애플리케이션의 패키지 명이다.
     * 
     * @return 인텐트 요청이 신뢰 가능한 애플리케이션으로 부터 온 요청인지 여부이다.
     */
    public static boolean checkReceivedIntent(Context context, byte[] trustedApplicationList, String packageName, Intent intent) {
        Signature[] signatures = null;

        try {
            signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The package must be on the list with a matching certificate and must also pass the
        // archive entry count check. An unknown package name ends the call with an unchecked
        // exception.
        return isTrustedApplication(trustedApplicationList, packageName, signatures) == true
                && isMasterKeyExploitApplication(context, packageName) == false;
    }

    /**
     * 네트워크의 현재 상태를 확인한다.
     * 
     * @param context 컨텍스트의 참조값이다.
     * 
     * @return 네트워크가 연결되어 있다면 true, 아니면 false이다.
     */
    public static boolean checkNetworkStatus(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectionManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected() == true) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 공동인증서 서버에서 수신된 리스트 데이터에 대해 확인 과정을 거친다. 전송된 리스트와 전자서명이 일치하면 맞다고 판단한다.
     * 
     * @param config 신뢰 가능한 애플리케이션 리스트 데이터
     * @param sig Base64로 인코딩된 SHA256withRSA 전자 서명
     * @param testConfiguration 개발, 테스트환경을 위한 설정이다.
     * 
     * @return 서버에서 반환받은 리스트와 전자서명이 일치하면 true, 불일치시 false
     */
    private static boolean isValidTrustApplicationList(byte[] config, byte[] sig, boolean testConfiguration) {
        // 개발, 테스트를 위한 설정값에 따라 다른 공개 키 값을 사용한다.
        String PUBKEY_APPLICATION_LIST = "";
        if (testConfiguration == false) { // 설정값이 false일때(운영환경일때) 운영환경 공개키 값 사용
            PUBKEY_APPLICATION_LIST = PUBKEY_APPLICATION_LIST_REAL;
        } else { // 설정값이 true일때(테스트환경일때) 테스트환경 공개키 값 사용
            PUBKEY_APPLICATION_LIST = PUBKEY_APPLICATION_LIST_TEST;
        }

        // 읽기에 실패한 리스트나 서명은 유효하지 않다.
        if (config == null || sig == null) {
            return false;
        }

        byte[] signature = null;

        try {
            // sig holds Base64 text. Text that cannot be decoded is treated as a bad signature
            // instead of an error.
            signature = Base64.decode(new String(sig));
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The key constants are Base64 of an X.509 SubjectPublicKeyInfo RSA key. The whole
            // list body is verified with SHA256withRSA.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(PUBKEY_APPLICATION_LIST));
            PublicKey pubKey = keyFactory.generatePublic(keySpec);

            java.security.Signature sign = java.security.Signature.getInstance("SHA256withRSA");

            sign.initVerify(pubKey);
            sign.update(config);

            return sign.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            // Crypto failures are rethrown unchecked. From onPostExecute they reach the main
            // thread instead of the listener.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 내부 Storage에 파일을 저장한다. 동일한 이름의 파일이 있다면 이를 덮어씌운다.
     * 
     * @param context 컨텍스트의 참조값이다.
     * @param name 파일의 이름이다.
     * @param data 파일에 쓸 데이터이다.
     * 
     * @exception IOException IO 동작 중 실패한 경우 발생
     */
    private static void saveFile(Context context, String name, byte[] data) throws IOException {
        FileOutputStream fileOutputStream = null;

        try {
            // MODE_PRIVATE replaces any existing file of the same name in app-private storage.
            fileOutputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
            fileOutputStream.write(data);
        } catch (IOException e) {
            XSLog.e("saveFile error");
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    XSLog.e("FileOutputStream close error");
                }
            }
        }
    }

    /**
     * 내부 Storage에서 파일을 읽어들인다.
     * 
     * @param context 컨텍스트의 참조값이다.
     * @param name 파일의 이름이다.
     * 
     * @exception IOException IO 동작 중 실패한 경우 발생
     */
    private static byte[] loadFile(Context context, String name) throws IOException {
        FileInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] data = null;
        try {
            byte[] buffer = new byte[1024 * 4];
            int readSize;

            inputStream = context.openFileInput(name);
            outputStream = new ByteArrayOutputStream();

            while ((readSize = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readSize);
            }
            data = outputStream.toByteArray();
        } catch (IOException e) {
            XSLog.e("loadFile Read Error");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    XSLog.e("FileInputStream close error");
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    XSLog.e("ByteArrayOutputStream close error");
                }
            }
        }

        return data;
    }

    /**
     * 주어진 애플리케이션이 신뢰할만한 애플리케이션의 리스트에 있는지 판단한다.
     * 
     * @param config 신뢰 가능한 애플리케이션 정보 리스트
     * @param packageName 확인을 원하는 애플리케이션의 Package이름
     * @param signatures 확인을 원하는 애플리케이션의 인증서 정보
     * 
     * @return 인자로 주어진 애플리케이션이 신뢰 가능한 애플리케이션이라면 true, 아니면 false이다.
     */
    private static boolean isTrustedApplication(byte[] config, String packageName, Signature[] signatures) {
        List<String> certList = new ArrayList<String>();

        try {
            // digest resets the MessageDigest after each call, so one instance can hash every
            // certificate in turn.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");

            for (Signature signature : signatures) {
                // Each entry is Base64 of the SHA-256 of one signing certificate, in the same form
                // as the list's third field.
                certList.add(Base64.encodeToString(messageDigest.digest(signature.toByteArray())));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(new String(config));

            while (scanner.hasNextLine()) {
                // Lines are trimmed. Blank lines and lines starting with "#" are skipped.
                String line = scanner.nextLine().trim();

                if (line.length() != 0 && line.startsWith("#") == false) {
                    // A matching line has the form "GW-APP;<package>;<Base64 SHA-256 of a
                    // certificate>". The limit of -1 keeps empty trailing fields. Fields after the
                    // third are ignored. A match on any one of the app's certificates is enough.
                    String field[] = line.split(";", -1);

                    if (field.length >= 3 && field[0].equals(ELEMENT_APPLICATION_LIST) == true && field[1].equals(packageName) == true
                            && certList.contains(field[2]) == true) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            XSLog.e("isTrustedApplication scanner Error");
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return false;
    }

    /**
     * 마스터 키 취약점이 사용되었는지를 우회적으로 판별한다.
     * 
     * @param context 컨텍스트의 참조값이다.
     * @param packageName 패키지 명이다.
     * 
     * @return 마스터 키가 사용되었는지 여부이다.
     */
    private static boolean isMasterKeyExploitApplication(Context context, String packageName) {
        // From API 18 this check is skipped and the package always passes.
        if (Build.VERSION.SDK_INT >= 18) {
            return false;
        } else {
            PackageInfo packageInfo;

            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            RandomAccessFile randomAccessFile = null;
            ZipFile zipFile = null;
            boolean result = true;

            try {
                randomAccessFile = new RandomAccessFile(packageInfo.applicationInfo.publicSourceDir, "r");
                zipFile = new ZipFile(packageInfo.applicationInfo.publicSourceDir);
                // Compares the entry count in the raw end-of-central-directory record with what
                // ZipFile reports. Any difference marks the package as exploited.
                result = readZipFileEntryCount(randomAccessFile) != zipFile.size();
            } catch (IOException e) {
                // IO errors, including an unreadable or malformed archive, let the package pass.
                result = false;
            } finally {
                try {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (IOException e) {
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * ZipFile가 손상되었는지를 판별하기 위해 사용된다.
     * 
     * @param randomAccessFile 애플리케이션을 위한 RandomAccessFile 이다.
     * 
     * @return ZIP 엔트리의 개수이다.
     */
    private static int readZipFileEntryCount(RandomAccessFile randomAccessFile) throws IOException {
        // ZIP signatures are little-endian, and readInt reads big-endian, so every read is
        // byte-reversed before comparing.
        long SIG_ENDOFCD = 0x06054b50L;
        long SIG_ZIPLOCALFILEHEADER = 0x04034b50L;
        // 22 is the size of an end record with an empty comment, so the last possible start is
        // length - 22.
        int ENDHDR = 22;
        long endHeaderLength = randomAccessFile.length() - ENDHDR;

        if (endHeaderLength < 0L) {
            throw new ZipException("File too short to be a zip file: " + randomAccessFile.length());
        } else {
            randomAccessFile.seek(0L);

            int signature = Integer.reverseBytes(randomAccessFile.readInt());

            // An end record at offset 0 means an archive with no entries.
            if (signature == SIG_ENDOFCD) {
                throw new ZipException("Empty zip archive not supported");
            }

            if (signature != SIG_ZIPLOCALFILEHEADER) {
                throw new ZipException("Not a zip archive");
            }

            // The end record comment can be at most 65535 bytes, so the search stops 65536 bytes
            // before the last possible start. For example, a 100-byte file scans offsets 78 down
            // to 0.
            long position = endHeaderLength - 65536L;

            if (position < 0L) {
                position = 0L;
            }

            do {
                randomAccessFile.seek(endHeaderLength);
                signature = Integer.reverseBytes(randomAccessFile.readInt());

                if (signature == SIG_ENDOFCD) {
                    // Reads the 18 bytes that follow the 4-byte signature.
                    byte[] endhdr = new byte[ENDHDR - 4];

                    randomAccessFile.readFully(endhdr);

                    // The 16-bit little-endian fields are: this disk, start disk of the central
                    // directory, entries on this disk, and total entries. The count therefore
                    // ranges from 0 to 65535.
                    int thisDiskNumber = endhdr[0 + 0] & 0xff | (endhdr[0 + 1] & 0xff) << 8;
                    int centralDirectoryStartDisk = endhdr[0 + 2] & 0xff | (endhdr[0 + 3] & 0xff) << 8;
                    int entryCount = endhdr[0 + 4] & 0xff | (endhdr[0 + 5] & 0xff) << 8;
                    int totalEntryCount = endhdr[0 + 6] & 0xff | (endhdr[0 + 7] & 0xff) << 8;

                    // Only single-disk archives are accepted. A multi-disk archive throws, and the
                    // caller treats that as passing.
                    if (entryCount == totalEntryCount && thisDiskNumber == 0 && centralDirectoryStartDisk == 0) {
                        return entryCount;
                    }
                    throw new ZipException("Spanned archives not supported");
                }
                endHeaderLength--;
            } while (endHeaderLength >= position);

            throw new ZipException("End Of Central Directory signature not found");
        }
    }

    /**
     * 수신한 인증서로부터 subject name을 추출한다.
     * 
     * @param cert X.509 형식의 인증서 값이다.
     * 
     * @return 추출된 subject name
     */
    public static String getCertSubjectDn(byte[] cert) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Input that cannot be parsed as an X.509 certificate is rethrown unchecked.
            X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));

            return x509Cert.getSubjectDN().getName();
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 발신한 암시적 인텐트의 내용을 로깅한다.
     * 
     * @param tag 로그의 구분을 위한 태그의 참조값이다.
     * @param intent 로깅할 암시적 인텐트이다.
     */
    public static void printIntent(String tag, Intent intent) {
        StringBuilder s = new StringBuilder();

        // A null data URI is appended as "null".
        s.append(tag).append("|").append(intent.getDataString()).append("|");

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object object = bundle.get(key);

                // Only String and byte[] extras are logged, with byte[] values Base64-encoded.
                // Extras of other types are omitted.
                if (object instanceof String) {
                    s.append(key).append(":").append((String) object).append("|");
                } else if (object instanceof byte[]) {
                    s.append(key).append(":").append(Base64.encodeToString((byte[]) object)).append("|");
                }
            }
        }

        XSLog.d(s.toString());
    }
}
