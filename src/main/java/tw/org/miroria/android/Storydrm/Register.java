/*
 * An Activity that handles license registration. On launch it checks the shared preferences: an
 * unregistered drm build shows a form with the device ID, and any other case goes straight to the
 * cover page. On submit, the input is normalized and a background task sends a GET with the device
 * ID, serial and e-mail. The task then parses a three-character prefix from the reply, stores the
 * license on success and reports the outcome on the UI thread. The device ID is derived once from
 * ANDROID_ID and kept in a file under the app's data directory, so later calls reuse it.
 */
package tw.org.miroria.android.Storydrm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Register extends Activity{


    /**
     * verification_asyncTask appends the device ID, the serial and the e-mail to this address as
     * query parameters.
     */
    private static final String webREGaddr = "http://register.example/~webadm/eProduct/android012_register.php";

    EditText ProductSNEt;
    EditText MailEt;

    //其他功能
    String licensSN = "";
    /**
     * "NULL" marks a key that has not been set. Only this value decides whether the form is shown.
     */
    String licensKey = "";
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //建立偏好設定
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These preference keys must match the ones verification_asyncTask writes after a
        // successful reply.
        licensSN = prefs.getString("licensSN35", "NULL");
        licensKey  = prefs.getString("LicenseKey", "NULL");


        String PName="";
        try {
            // 取得應用程式的名稱
            PName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The form appears only when no license key is stored and the package name contains "drm".
        // Otherwise the user goes to a00coverpage and this activity finishes.
        if(licensKey.compareTo("NULL")==0 && PName.lastIndexOf("drm")>=0){
            setContentView(R.layout.register);
            this.setTitle(getString(R.string.register_title));

            //show ID  *** 註冊時 ***
            TextView deviceID =  (TextView) findViewById(R.id.device_id);
            deviceID.setText(getDeviceID().toString());

            //取得編輯框的值
            ProductSNEt  = (EditText) findViewById(R.id.product_sn_data);
            MailEt  = (EditText) findViewById(R.id.mail_data);

            //submit
            Button submit_btn = (Button) findViewById(R.id.btn_submit);
            submit_btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Button) findViewById(R.id.btn_submit)).setEnabled(false);
                            // The button is disabled first so repeated taps cannot start several
                            // requests. It is enabled again on an input failure in verification or
                            // when the background task ends.
                            verification(v);
                        }
                    }
            );
        }else{
            //已經註冊過了
            Intent intent = new Intent();
            intent.setClass(Register.this, a00coverpage.class);
            startActivity(intent);
            finish();
        }
    }//end of oncreate



    //偵測使用者是否同意授權
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 3 is handled. It checks the storage-write permission itself instead of
        // reading grantResults, and refreshes the device ID label when the permission is granted.
        switch (requestCode) {
            //外部存取權限
            case 3: {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 == PackageManager.PERMISSION_GRANTED) {
                    // show ID
                    TextView deviceID = (TextView) findViewById(R.id.device_id);
                    deviceID.setText(getDeviceID().toString());
                } else {
                    Toast.makeText(getApplicationContext(), " 需要同意以使用完整功能。 ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }//end onRequestPermissionsResult



    public void verification(View view){
        String pSN =	ProductSNEt.getText().toString().trim(); 			//去頭尾空白
        // All whitespace is removed and then the text is uppercased, so " ab 12 " becomes "AB12".
        pSN = pSN.replaceAll("\\s+", "");	//消除中間空白
        pSN = pSN.toUpperCase();
        String mail =	MailEt.getText().toString().trim(); 			//去頭尾空白
        mail = mail.replaceAll("\\s+", "");	//消除中間空白
        // Only an empty serial is rejected here, and the button is re-enabled; the e-mail is sent
        // even when it is empty.
        if(pSN==null || pSN.length()==0 || mail==null){
            Toast.makeText(getApplicationContext(),getString(R.string.register_msg_3),Toast.LENGTH_SHORT).show();
            ((Button) findViewById(R.id.btn_submit)).setEnabled(true);
        }else{
            // The network work runs off the UI thread; params[0] is the serial and params[1] is
            // the e-mail.
            new verification_asyncTask().execute(pSN, mail);
        }
    }//End of verification



    //測試ANDROID ID 資料儲存位址
    public String getDeviceID() {
        String deviceID = "NULL";
        String LogPath ="/data/data/" + DCSTools.PACKAGE_NAME + File.separator + "miroria" ;
        File file = new File(LogPath + File.separator + "androidid.txt");
        // Once androidid.txt exists, its first 15 characters are the ID, so later calls return the
        // same value.
        if (file.exists()) {
            Log.d("Application", "The file" + file.getName() + " exists!");
            deviceID = readFileValue("androidid.txt");
            if(deviceID!=""){
                deviceID = deviceID.substring(0,15);
            }
        } else {
            Log.d("Application", "The file no longer exists!");
            // Prefixing 15 zeros makes the string long enough for the slice, which keeps the 15
            // characters that end just before the last one. A 16-character ANDROID_ID yields its
            // first 15 characters, and "abc" yields "0000000000000ab".
            String rawID = "000000000000000" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            deviceID =rawID.substring(rawID.length()-16, rawID.length()-1);;
            // Saving the value makes every later call take the file branch.
            writeToFile(Register.this,"androidid.txt",deviceID);
        }
        return deviceID;
    }//end of getDeviceID


    //讀取檔案內的數值
    private String readFileValue(String FileName){
        // Only the first line is read. The result is "" when the file cannot be read, and null
        // when the file exists but is empty, because readLine returns null at the end of the
        // stream.
        String value="";
        String LogPath ="/data/data/" + DCSTools.PACKAGE_NAME + File.separator + "miroria" ;
        File myFolder = new File(LogPath);
        try
        {
            BufferedReader input = new BufferedReader(new FileReader(myFolder + File.separator + FileName ));
            value = input.readLine() ;
            input.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return value;
    }//end of readFileValue

    //-------將資料寫入檔案
    public void writeToFile(Context context,String Fname,String FValue){
        String LogPath ="/data/data/" + DCSTools.PACKAGE_NAME + File.separator + "miroria" ;
        File myFolder = new File(LogPath);
        // mkdir creates only the last directory level. If the folder is still not a directory, the
        // IOException thrown below is caught and logged, nothing is written and the caller sees no
        // error.
        if (!myFolder.isDirectory()) {
            myFolder.mkdir();
        }
        try
        {
            if(!myFolder.isDirectory())
            {
                throw new IOException("Unable to create directory myFolder. SD card mounted?");
            }
            File convertFile = new File(myFolder, Fname);
            // FileWriter without append replaces any earlier content.
            Writer output = new BufferedWriter(new FileWriter(convertFile));
            output.write(FValue );
            output.close();
        } catch(IOException e)
        {
            Log.w("write log", e.getMessage(), e);
        }
    }//end writeToFile

    public String getMD5(String str) {
        // Returns "" if MD5 is unavailable.
        String was = "";
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset.
            algorithm.update(str.getBytes());

            byte[] messageDigest = algorithm.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a negative byte into 0..255, and the loop pads each value
                // to two digits, so 0x0A becomes "0a" rather than "a". The result is 32 lowercase
                // hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            was = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return was;
    }//end of getMD5

    /**
     * Result codes: 1 is success, 2 to 4 match the server's reply prefix, and 99 covers every
     * other failure.
     */
    class verification_asyncTask extends AsyncTask<String,Boolean,Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            //產生認證URL
            String addr = webREGaddr+ "?SNumber=" + getDeviceID().toString() +"&PNumber="+ params[0] +"&EAddress=" + params[1] ;
            System.out.println("126 --- "+ webREGaddr);

            HttpClient client;
            HttpGet getMethod;
            HttpResponse response;

            try {
                client = new DefaultHttpClient();
                getMethod = new HttpGet(addr);	// 用GET方法來要求Server資源
                response = client.execute(getMethod);
                int statusCode = response.getStatusLine().getStatusCode();

                // Any status other than 200 maps to 99.
                if (statusCode != HttpStatus.SC_OK) {
                    result = 99;
                }else{
                    HttpEntity resEntity = response.getEntity();
                    InputStream instream = resEntity.getContent();
                    // Only one read of at most 30 bytes is made, and the whole buffer becomes the
                    // string, so a shorter reply leaves trailing zero characters. If the stream is
                    // empty, Rtns stays "" and substring(0,3) throws, which the catch turns into
                    // 99.
                    byte[] Rtn = new byte[30];
                    String Rtns = "";
                    if(instream.read(Rtn)!=-1){
                        Rtns=new String(Rtn);
                    }
                    String PREFIX = Rtns.substring(0,3);
                    if(PREFIX.compareTo("1##")==0){
                        //驗證成功
                        Rtns = Rtns.substring(3,27);
                        // Serial, e-mail and key are each committed. The stored LicenseKey is what
                        // makes onCreate skip the form on the next launch.
                        SharedPreferences.Editor prefsEd = prefs.edit();
                        prefsEd.putString("licensSN35", params[0].toString());
                        prefsEd.commit();
                        prefsEd.putString("EAddress62", params[1].toString());
                        prefsEd.commit();
                        prefsEd.putString("LicenseKey", Rtns);
                        prefsEd.commit();
                        result = 1;
                    }else if(PREFIX.compareTo("2##")==0){
                        result = 2;
                    }else if(PREFIX.compareTo("3##")==0){
                        result = 3;
                    }else if(PREFIX.compareTo("4##")==0){
                        result = 4;
                    }else{
                        result = 99;
                    }
                }
            }catch (Exception e) {
                // Any exception, including network errors and an empty reply, becomes 99.
                result = 99;
            }
            return result;
        }//end of doInBackground

        @Override
        protected void onPostExecute(Integer result) {
            // On success, a dialog opens; its OK button moves to a00coverpage and closes this
            // activity.
            if(result==1){
                AlertDialog dialog = new AlertDialog.Builder(Register.this).create();
                dialog.setMessage(getString(R.string.register_msg_1));
                dialog.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //建立Intent物件
                        Intent intent = new Intent();
                        //指定要被呼叫的Activity
                        intent.setClass(Register.this, a00coverpage.class);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
            }else if(result==2){
                Toast.makeText(getApplicationContext(),getString(R.string.register_msg_2),Toast.LENGTH_SHORT).show();
            }else if(result==3){
                Toast.makeText(getApplicationContext(),getString(R.string.register_msg_3),Toast.LENGTH_SHORT).show();
            }else if(result==4){
                Toast.makeText(getApplicationContext(),getString(R.string.register_msg_4),Toast.LENGTH_SHORT).show();
            }else if(result==99){
                // Code 99 shows the same message as code 4.
                Toast.makeText(getApplicationContext(),getString(R.string.register_msg_4),Toast.LENGTH_SHORT).show();
            }
            ((Button) findViewById(R.id.btn_submit)).setEnabled(true);
        }//end of onPostExecute
    }//end of verification_asyncTask
}
