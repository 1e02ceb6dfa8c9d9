/*
 * Caches remote sound files in the voice folder under MD5(url)+"I". getSoundAndSave downloads a
 * file and returns its local path. getFromFile builds the same path and returns it only when the
 * file exists, so both methods must keep the same naming.
 */
package com.mt.android.logic;

import android.util.Log;

import com.mt.android.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SoundUtil {
	/**
	 * Saves to the voice folder as MD5(uri)+"I". Every status except 404 is saved, and a 404
	 * returns null. An IOException also returns null, and deletes a partly written file.
	 */
	public static String getSoundAndSave(String soundUri){
		String filePath=null;
		try {
			URL myFileUrl=new URL(soundUri);
			HttpURLConnection conn=(HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			int code = conn.getResponseCode();
			int BUFFER_SIZE=1024;
			
			
			boolean flag=(404!=code)||(200==code);
			if (flag) {
				InputStream is=conn.getInputStream();
				byte[] bytes=new byte[BUFFER_SIZE];
				String folderPath=FileUtils.getVoicePath();
				String name=MD5Util.MD5(soundUri)+"I";
				filePath=folderPath+File.separator+name;
				FileOutputStream fos =new FileOutputStream(filePath);
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				while (true) {
					int len=is.read(bytes);
					if(len==-1)break;
					fos.write(bytes,0,len);
				}
				is.close();
				fos.close();
				
			}
			conn.disconnect();
			
		} catch (IOException e) {
			Log.e("getSoundAndSave", e.getMessage());
			if (filePath != null) {
				new File(filePath).delete();
			}
			return null;
		}
		return filePath;
	}
	
	
	public static String getFromFile(String url){
		String name=MD5Util.MD5(url)+"I";
		String folderPath=FileUtils.getVoicePath();
		String filePath=folderPath+File.separator+name;
		File file=new File(filePath);
		// A missing cache file gives null instead of the path.
		if(!file.exists()){
			return null;
		}
		return filePath;
	}
}
