/*
 * Static and instance helpers for an Android audio app. CACHE_PLIST rows are saved and read
 * through DBOpenHelper, and the database is opened and closed on every call. The file helpers copy
 * bytes in 1024-byte chunks from assets, internal storage, absolute paths or the installed APK's
 * zip, and encode/decode transform a file by reversing every full 1024-byte block they read. Other
 * helpers test an HTTP address, report network state, build the MD5 hex used in the cache file
 * name and percent-encode URL path segments. The static inDEVedit flag is shared state that
 * changes how decode behaves.
 */
package tw.org.miroria.android.Storydrm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/* *
 * 實作各式工具
 * */

public class DCSTools {
	public static final String PACKAGE_NAME = "tw.org.miroria.android.Storydrm";		//定義package
	public static final String AUDIOPLAY_SERVICE = "tw.org.miroria.android.Storydrm.b05PlayService";		//定義Service
	
	public static final String AUDIO_PATH = "/audio_Story";		//音檔路徑
	public static final String BROADCAST_ACTION = "tw.org.miroria.android.Storydrm.seekprogress";		//廣播,更新目前秒數
	public static final String BROADCAST_SEEKBAR = "tw.org.miroria.android.Storydrm.sendseekbar";		//廣播,更新音檔播放進度			
	public static final String BROADCAST_USERCRL = "tw.org.miroria.android.Storydrm.controlevent";		//廣播,定義操作行為
	public static final String BROADCAST_BUFFER = "tw.org.miroria.android.Storydrm.broadcastbuffer";    //加上緩衝畫面
    public static final String menuServer = "http://menu.example/"; //儲存 menu 與 cover 的地方
    public static final String AdveServer = "http://ads.example/admin/androidad_out.php"; // 廣告
	public static final String miroriaVideoURL = "http://video.example/googleanalytics4audioapps.html";
    /**
     * This is a String.format template; its three %s slots take the serial, the product number and
     * the e-mail address, in that order.
     */
    public static final String Reg_Reset_URL = "http://register.example/~webadm/eProduct/ResetREG4androidbyuser.php?SNumber=%s&PNumber=%s&EAddress=%s&PD=STORY_ANDROID";
	/**
	 * Cipher name shared by getKey, encode and decode.
	 */
	private static String Algorithm = "DES";
	public static final byte[] crypt_key = "00000000".getBytes();
	/**
	 * play_ac joins this prefix with an MD5 hex name and subZencName.
	 */
	public static final String HeadOf_CacheFile = "Cache_";	//設定cache檔頭代碼
	
	/**
	 * A public mutable static that nothing in this class writes, so it stays null unless set
	 * elsewhere.
	 */
	public static String getDeviceID = null;
	public static int var_FONT_SIZE=20;
	public static String subZencName = ".zip.enc";
	public static String subNencCase = ".enc";
	/**
	 * When true, decode returns at once and creates no output file.
	 */
	public static boolean inDEVedit = false;    //開發模式不加解密
	
	//存檔POLST
	public static void savePLIST(DBOpenHelper dbOpenHelper, String CACHENAME, String PDATA) {
		System.out.println(" DCSTools.savePLIST "+CACHENAME);
		// INSERT OR REPLACE on the CACHE_NAME primary key makes a second save under the same name
		// overwrite the earlier PLIST instead of failing.
		String PData_SQL = "INSERT OR REPLACE INTO " + 
						   "CACHE_PLIST " +
						   "(CACHE_NAME, ACCESS_PLIST)" +
						   " VALUES ( ? ,  ? )";
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); 
		// String.valueOf turns a null name or null data into the text "null", so the row is stored
		// under that literal key, and getsPLIST with a null name finds it the same way.
		db.execSQL(PData_SQL, new Object[]{String.valueOf(CACHENAME), String.valueOf(PDATA)});
		// The database is closed after each call, so every call opens a fresh connection through
		// the helper and callers never hold one.
		db.close();
	}//End of savePLIST	    

	/**
	 * Returns true only for a 200 OK or 206 Partial Content answer. Any other status, a malformed
	 * address or any I/O failure, including the 6-second read timeout, gives false.
	 */
	public static boolean chcheck_Connect(String address){
		//-------------------------------------------------------------------------
		//先判斷網址是否有檔案存在
		URL url;
		HttpURLConnection urlConnection;
		Log.v("ola_log", "－－－－－連線檢查－－－－－ " + address);
		try {
			url = new URL(address);
			urlConnection = (HttpURLConnection) url .openConnection();
			urlConnection.setReadTimeout(6000);			//Timeout
			// getResponseCode sends the request the first time it is called; the later calls below
			// return the same stored code.
			Log.v("ola_log", "urlConnection.getResponseCode()" + urlConnection.getResponseCode());
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ){ //有檔案
				urlConnection.disconnect();
				return true;
			}else{ //沒有檔案
				urlConnection.disconnect();
				Log.v("ola_log", "－－－－－連線失敗－－－－－ " + address);
				return false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}	//end of chcheck_Connect
	
	//抓文字(MP3)快取檔案路徑
	public static String play_ac(){
		// The input is a fixed literal, so every call returns the same name: "Cache_", then the
		// 32-character MD5 hex of "111111", then ".zip.enc".
		return HeadOf_CacheFile + getMD5("111111".getBytes()) + subZencName;
	}//end of play
	
	
							 	
	//從DB撈取PLIST
	public static String getsPLIST(DBOpenHelper dbOpenHelper, String CACHENAME) {
		System.out.println(" DCSTools.getsPLIST "+CACHENAME);
		// Stays null when no row matches, and the caller receives null for an unknown name.
		String dataAPL = null;
	    String q_SQL = "SELECT ACCESS_PLIST FROM CACHE_PLIST WHERE CACHE_NAME = ? ";
	    SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); 	
	    Cursor cursor = db.rawQuery(q_SQL,new String[]{String.valueOf(CACHENAME)});		
	    // CACHE_NAME is the primary key, so at most one row can match; if there were more, the
	    // loop would keep the last value.
	    while (cursor.moveToNext()) {
	    	dataAPL = cursor.getString(cursor.getColumnIndex("ACCESS_PLIST"));
	    }
	    cursor.close();
        db.close();
        return dataAPL;
	}//end of getsPLIST	    

    //取得DES key
    public static byte[] getKey() throws Exception {
        // Each call generates a fresh random DES key and returns its raw encoded bytes; nothing
        // here stores the key.
        KeyGenerator kg = KeyGenerator.getInstance( Algorithm );
        SecretKey key = kg.generateKey();
        return key.getEncoded();
    }//end of getKey


    /**
     * DRM 上架
     * */
    //翻轉Byte數值  (上架程式)
    public static void reverse( byte[] data ) {
        // A null array is ignored and no error is raised.
        if(data == null) {
            return;
        }

        // Swaps elements from both ends toward the middle, so {1,2,3,4,5} becomes {5,4,3,2,1}; the
        // middle element of an odd-length array stays in place. Reversing twice restores the
        // original order.
        for(int i = data.length - 1, j = 0; i > j; i--, j++)
        {
            byte tmp = data[i];
            data[i] = data[j];
            data[j] = tmp;
        }
    }

    /**
     * For a non-empty source path, copies the file to destinFilePath, reversing the bytes of every
     * read that fills the 1024-byte buffer. A shorter read, normally the last piece of the file,
     * is written unchanged. For example, a 2500-byte file read as 1024, 1024 and 452 bytes has its
     * first two blocks reversed and its last 452 bytes kept. inKey is not used on this path.
     */
    public static void encode(
            String sourceFilePath, String destinFilePath, byte[] inKey)
            throws Exception {
        // 加密
        if (sourceFilePath.length()>0) {
            // 每滿1024位元組的區塊翻轉後寫出
            byte[] data = new byte[1024];
            int length;
            FileInputStream fis = new FileInputStream(sourceFilePath);
            OutputStream out = new FileOutputStream(destinFilePath);

            while((length = fis.read(data)) != -1) {
                // Only full buffers are reversed. This keeps the transform its own inverse when
                // the file is read back in the same chunk sizes, which decode relies on.
                if(length == 1024) {
                    reverse(data);
                }
                // Only length bytes are written, so stale bytes left in the buffer from an
                // earlier, longer read are never emitted.
                out.write(data, 0, length);
            }
            out.close();
            fis.close();
            return;
        }else{
     		if( inDEVedit ){
               // 開發模式不加密直接改名
                File fileRecord = new File(sourceFilePath); 
                File fileRecord2 = new File(destinFilePath);
                fileRecord.renameTo(fileRecord2);			
     			return;
     		}

            //用金鑰位元組建立 DES 金鑰
            SecretKeySpec key = new SecretKeySpec(inKey,Algorithm);
            //Cipher 對象實現完成加密或解密工作的類
            Cipher cipher = Cipher.getInstance(Algorithm);
            //使用此密匙初始化密碼並設為加密模式
            cipher.init(Cipher.ENCRYPT_MODE, key);
            
            //讀取檔案
            byte[] data = new byte[1024];
            int length;
            
            FileInputStream fis = new FileInputStream(sourceFilePath);
            OutputStream out = new FileOutputStream(destinFilePath);
            
            CipherInputStream cfis = new CipherInputStream(fis, cipher);
            
            
            while ((length = cfis.read(data)) != -1) {
                out.write(data, 0, length);
            }
            
            out.close();
            cfis.close();			
        }		
    }

    public static void decode(
            String sourceFilePath, String destinFilePath, byte[] inKey)
            throws Exception {

 		// In development mode no output is produced, and destinFilePath is left as it was.
 		if( inDEVedit ) return;

        // 解碼
        if (sourceFilePath.length()>0) {
            // 每滿1024位元組的區塊翻轉後寫出
            byte[] data = new byte[1024];
            int length;
            FileInputStream fis = new FileInputStream(sourceFilePath);
            OutputStream out = new FileOutputStream(destinFilePath);

            // This is the same block reversal as encode. Applied to encode's output with the same
            // chunking, it restores the original: the reversed 1024-byte blocks flip back, and the
            // 452-byte tail in the example was never changed.
            while((length = fis.read(data)) != -1) {
                if(length == 1024) {
                    reverse(data);
                }
                out.write(data, 0, length);
            }
            out.close();
            fis.close();
            return;
        }

        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(inKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(Algorithm);
        SecretKey key = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance(Algorithm);
        
        cipher.init(Cipher.DECRYPT_MODE, key, sr);

        byte[] data = new byte[1024];
        int length;
        FileInputStream fis = new FileInputStream(sourceFilePath);
        FileOutputStream out = new FileOutputStream(destinFilePath);
        CipherOutputStream cout = new CipherOutputStream(out, cipher);
        while((length = fis.read(data)) != -1) {
            cout.write(data, 0, length);
        }
        cout.close();
        fis.close();
    }
    /**
     * 上架結束 以下為APP會用到的
     * */
    public static String getMD5(byte[] source) {
        // Stays null if MessageDigest throws, so a failure reaches the caller as a null result
        // instead of an exception.
        String s = null;
        char hexDigits[] = {   // 用來將字節轉換成 16 進制表示的字符
            '0','1','2','3','4',
            '5','6','7','8','9',
            'a','b','c','d','e','f' };
        try {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            md.update( source );
            byte tmp[] = md.digest();          // MD5 的計算結果是一個 128 位的長整數，
            // 用字節表示就是 16 個字節
            char str[] = new char[16 * 2];   // 每個字節用 16 進制表示的話，使用兩個字符，
            // 所以表示成 16 進制需要 32 個字符
            int k = 0;                                // 表示轉換結果中對應的字符位置
            // The loop always runs 16 times because an MD5 digest is 16 bytes, and two hex
            // characters per byte fill exactly the 32 slots of str.
            for (int i = 0; i < 16; i++) {          // 從第一個字節開始，對 MD5 的每一個字節
                // 轉換成 16 進制字符的轉換
                byte byte0 = tmp[i];                 // 取第 i 個字節
                // byte0 is sign-extended to an int before the shift, so the & 0xf mask is what
                // keeps the index within 0..15. For the byte 0xF3 (-13), the high digit comes out
                // as 'f' and the low digit as '3'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];     // 取字節中高 4 位的數字轉換
                str[k++] = hexDigits[byte0 & 0xf];           // 取字節中低 4 位的數字轉換
            } 
            s = new String(str);                                 // 換後的結果轉換為字符串
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }	

	//網路
	static public boolean haveInternet( ConnectivityManager ConMgr ) {  
        // getActiveNetworkInfo gives null when no network is active. The result is true only when
        // info exists and reports both connected and available.
        NetworkInfo info = ConMgr.getActiveNetworkInfo();  
        return !( info == null || !info.isConnected() || !info.isAvailable() ); 
    } 
	
	//複製Asset裡的檔案內容copy到內部記憶體	
    static public void copyAMFile(String SFile, String DFile, AssetManager AMan, Context inContext){   	
    	// try-with-resources closes both streams even when an error occurs. An IOException, such
    	// as a missing asset, is printed and not rethrown. MODE_PRIVATE replaces any existing file
    	// of that name in the app's files directory.
    	try(InputStream is = AMan.open(SFile);    
	    	FileOutputStream FOS = inContext.openFileOutput(DFile, Context.MODE_PRIVATE)){
	    	//每次讀取1024位元組並寫出
	    	byte[] buffer = new byte[1024];
	    	int count =0;
	    	while ((count = is.read(buffer)) != -1) {  
	    		FOS.write(buffer, 0, count);    
	    	}
	    }catch(IOException ex){  
	    	ex.printStackTrace();
	    }
    }//end copyAMFile

    
    //copy 檔案到內存
	public int copyFile(String SFile, String DFile, Context inContext) throws IOException {
		
		
		// Returns 0 for an empty source, a missing source file or a failure during the copy, and 1
		// when the copy finishes. Failures to open either stream are thrown instead.
		if(SFile.equals("") ) {
			return 0;
		}
		
		System.out.println(String.format("DCSTools copyFile %s =>  %s",SFile,DFile));	
		InputStream is ;
		
		//含路徑則由檔案系統讀取，否則由內部儲存讀取
		if(SFile.lastIndexOf(File.separatorChar) >0){  				//搜尋是否有"/"符號
			String fileSTORE = SFile.substring(SFile.lastIndexOf(File.separatorChar)+1,SFile.length());		
			//從剛剛搜尋到的指定位置，開始取字串
			String storePATH=SFile.substring(0, SFile.lastIndexOf(File.separatorChar)+1);




			System.out.println(String.format("fileSTORE %s", fileSTORE));
			System.out.println(String.format("storePATH %s", storePATH));

			//宣告檔案
			File digFile = new File(storePATH,fileSTORE);	
			if(!digFile.exists()){		
				System.out.println("File Not Found: "+digFile.toString());	
				return 0;
			}
			is = new FileInputStream(SFile);
		}else {

			is = inContext.openFileInput(SFile);
		}
				
		OutputStream os;

		//write
		try{
			// The destination follows the same rule: with a separator after index 0 it is written
			// to that path, otherwise to the private files directory, replacing any existing file.
			if(DFile.lastIndexOf(File.separatorChar) >0){  				//搜尋是否有"/"符號
				os = new FileOutputStream(DFile);
			}else {
				os = inContext.openFileOutput(DFile, Context.MODE_PRIVATE);
			}
		}catch(IOException ex){
			// The input is already open, so it is closed before rethrowing; otherwise it would
			// stay open when the output cannot be created.
			is.close();		//開不了輸出檔時，先關閉輸入
			throw ex;
		}
	
		
		try{   
	    	//每次讀取1024位元組並寫出
	    	byte[] buffer = new byte[1024];
	    	int count =0;
	    	while ((count = is.read(buffer)) != -1) {  
	    		os.write(buffer, 0, count);    
	    	}
	    }catch(Exception ex){  
	    	ex.printStackTrace();
	    	// The finally block still closes both streams before this 0 is returned.
	    	return 0;
	    }finally{
	    	os.close();   
	        is.close();   
	    }
				
		return 1;
		
	}//end copyFile
	
	//抓取系統時間
	public String getSystemTime(){
		//先宣告要輸出的日期格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// java.sql.Date extends java.util.Date, so SimpleDateFormat accepts it. The result is a
		// 14-digit local-time string, year through second, with no separators.
		Date curDate = new Date(System.currentTimeMillis()); // 獲取當前時間
		return sdf.format(curDate);
	}//End of getSystemTime
    
    //URL編碼函式
    public static String WebAddressFormat(String Caddress){
        String encodedAddress ="";
        // The first segment is kept as it is, and every later segment is URL-encoded and rejoined
        // with "/". split drops trailing empty strings, so a trailing "/" is lost, while an empty
        // segment from "//" is kept.
        String[] arrData = Caddress.split("/");
        int iCt=0;
        for (String data : arrData) {
            System.out.println(data);
            if(iCt>0){
                try {
                    encodedAddress += "/"+URLEncoder.encode(data,"UTF-8");		//UTF-8編碼
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else{
                encodedAddress = data ;
            }
            iCt++;
        }

        //還原少數誤編碼
        encodedAddress = encodedAddress.replace("+", "%20");
        encodedAddress = encodedAddress.replace("%26", "&");
        return encodedAddress;
    }


    //Copy ZIP檔案到 assets
    public void copyZipFile(PackageManager packageManager,String packageName, String assetPath, String FDF) throws IOException {
        // An empty assetPath does nothing.
        if(assetPath.equals("") ){return;}
        //將Assets中的檔案導出
        String path = null;
        try {
            // sourceDir is the installed APK file. An APK is a zip archive, so assets can be read
            // from it as entries under "assets/".
            path  = packageManager.getApplicationInfo(packageName,0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ZipFile zipFile = new ZipFile(path);
        try {
            ZipEntry zipEntry = zipFile.getEntry("assets/"+assetPath);
            InputStream input = zipFile.getInputStream(zipEntry);

            //宣告抓檔名與路徑
            String fileSTORE = assetPath.substring(assetPath.lastIndexOf(File.separatorChar)+1,assetPath.length());
            // The output reuses assetPath's own directory part. For "x/y/z.mp3" the file is
            // written to x/y/z.mp3, and mkdirs below creates x/y first.
            String storePATH = assetPath.substring(0, assetPath.lastIndexOf(File.separatorChar)+1);
            //宣告檔案
            File file = new File(storePATH+"/",fileSTORE);
            System.out.println("----- copyFile "+file.toString());
            //檢查檔案是否原檔案
            if(file.exists()){
                //刪除舊檔
                file.delete();
            }
            //建立路徑
            new File(storePATH).mkdirs();

            // Any earlier file at this path was deleted above, so this writes a fresh copy.
            OutputStream output = new FileOutputStream(file.toString());
            try {
                byte[] buf = new byte[1024];
                int bytesRead;
                // The loop runs while read returns a positive count and writes only the bytes
                // actually read.
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }
            } finally {
                output.close();
            }
        } finally {
            zipFile.close();        //一併關閉 input
        }
    }//end of copyZip
}
