/*
 * Downloads a URL by HTTP GET into a local file in 1 KB chunks, logs progress through
 * FormatFileSize and returns true or false. The output stream is opened before connecting. Any
 * exception deletes the file, and the finally block closes both streams quietly and disconnects.
 */
package com.galvitia.c2c.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class Downloader {
	/**
	 * 下载
	 * @param urlStr 下载地址
	 * @param localFile 本地文件
	 * @return false when the download failed; the partial file is then deleted
	 */
	public static boolean DownloadFile(String urlStr,File localFile){
		FileOutputStream fos = null;
		HttpURLConnection hConnection = null;
		InputStream is = null;
		try {
			//准备文件流
			fos = new FileOutputStream(localFile);
			
			//开始网络连接
			URL url = new URL(urlStr);//使用此URL与网络连接
			hConnection = (HttpURLConnection) url.openConnection();//获取Http连接
			hConnection.setRequestProperty("Accept-Encoding", "identity");//防止服务器启用gzip导致Content-Length不可用
			hConnection.setRequestMethod("GET");//设置请求方式
			hConnection.setDoOutput(false);//GET 请求不需要输出
			hConnection.connect();//连接
			
			// Content-Length is -1 when the server sends none, and the log then shows it as
			// "-1.0B".
			int fileLength = hConnection.getContentLength();//获取内容长度
			is = hConnection.getInputStream();//获取输入流
			
			//开始下载
			byte readByte[] = new byte[1024];
			int readLength = 0;
			int downloadedLength = 0;
			while((readLength = is.read(readByte))>0){
				fos.write(readByte, 0, readLength);
				downloadedLength+=readLength;//每次下载后，进行运算保存已下载长度
				Log.v("INFO","file Size = "+FormatFileSize(downloadedLength)+"/"+FormatFileSize(fileLength));
			}
			
			// Closing here, inside the try, sends a failed close to the catch so the file is
			// deleted.
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			localFile.delete();
			return false;
		} finally {
			closeQuietly(is);
			closeQuietly(fos);
			if (hConnection != null) {
				hConnection.disconnect();
			}
		}
	}
	/**
	 * Swallows IOException so one failed close doesn't skip the next close or the disconnect.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
	/**
	 * The thresholds are powers of 1024. For example, 1536 takes the second branch and 1536/1024 =
	 * 1.5 gives "1.5K".
	 */
	public static String FormatFileSize(int i) {
		DecimalFormat df = new DecimalFormat("#.0");
		if (i < 1024) {
			return df.format((double) i) + "B";
		} else if (i < 1048576) {
			return df.format((double) i / 1024) + "K";
		} else if (i < 1073741824) {
			return df.format((double) i / 1048576) + "M";
		} else {
			return df.format((double) i / 1073741824) + "G";
		}
	}
}
