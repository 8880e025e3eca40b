/*
 * Sends one file as a multipart/form-data HTTP body made of three pieces: a text header naming the
 * file, the raw file bytes, and a closing boundary line. The constructors build the header and
 * tailer strings once. writeTo streams the header, then the file from the current transferred
 * offset, then the tailer, and getContentLength reports the sum of those same pieces. The
 * transferred counter is the state the two share: writeTo advances it and getContentLength
 * subtracts it, and the entity reports itself as not repeatable.
 */
package com.zendavel.qfilehd.TOGODrive.thumbnail;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.entity.AbstractHttpEntity;

public class ChunkedUpload extends AbstractHttpEntity implements Cloneable {
	private File mFile;
	private String mRequestHeader;
	private String mRequestTailer; 
	/**
	 * Byte offset into mFile already sent; it starts at 0, and writeTo seeks to it, so a nonzero
	 * value makes the body start mid-file.
	 */
	private long mTransferedFileLengthInBytes;
	private long mTotalFileLengthInBytes;

	/**
	 * The header holds a "Filename" field whose value is the raw name prefixed by a backslash,
	 * then a "Filedata" part carrying the file name. The contentType given should name the same
	 * boundary so the server can split the parts.
	 */
	public ChunkedUpload(File file, String contentType) {
		mTransferedFileLengthInBytes = 0;
		mTotalFileLengthInBytes = 0;
		
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";


		mFile = file;
		mTotalFileLengthInBytes = file.length();
		
		setContentType(contentType);
		
		mRequestHeader = twoHyphens + boundary + lineEnd +
	            "Content-Disposition: form-data; name=\"Filename\"" + lineEnd + lineEnd + "\\" + mFile.getName() + lineEnd +
	            twoHyphens + boundary + lineEnd +
	            "Content-Disposition: form-data; name=\"Filedata\"; " + "filename=\"" + mFile.getName() +"\"" + lineEnd   +
	            "Content-Type: application/octet-stream" + lineEnd + lineEnd;
		
		mRequestTailer = lineEnd +
                twoHyphens + boundary + twoHyphens + lineEnd;
	}
	
	/**
	 * Same layout as the two-argument constructor, but the name is URL-encoded as UTF-8 with "+"
	 * turned into "%20", so "my photo.jpg" becomes "my%20photo.jpg"; isUploadThumb inserts an
	 * extra "upload_name" field between Filename and Filedata.
	 */
	public ChunkedUpload(File file, String contentType, boolean isUploadThumb) {
		mTransferedFileLengthInBytes = 0;
		mTotalFileLengthInBytes = 0;
		
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";


		mFile = file;
		mTotalFileLengthInBytes = file.length();
		
		setContentType(contentType);
		String fileName=mFile.getName();
		try {
			fileName = replaceBlank(URLEncoder.encode(fileName,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		mRequestHeader = twoHyphens + boundary + lineEnd +
	            "Content-Disposition: form-data; name=\"Filename\"" + lineEnd + lineEnd + "\\" + fileName + lineEnd;
	            
		if(isUploadThumb){
			mRequestHeader += 
					twoHyphens + boundary + lineEnd +
		            "Content-Disposition: form-data; name=\"upload_name\"" + lineEnd + lineEnd + fileName + lineEnd;
		}
		
		mRequestHeader+=  twoHyphens + boundary + lineEnd +
	            "Content-Disposition: form-data; name=\"Filedata\"; " + "filename=\"" + fileName +"\"" + lineEnd   +
	            "Content-Type: application/octet-stream" + lineEnd + lineEnd;
		
		mRequestTailer = lineEnd +
                twoHyphens + boundary + twoHyphens + lineEnd;
	}
	
	/**
	 * URLEncoder already turns a literal "+" into %2B, so the only "+" signs left here stand for
	 * spaces.
	 */
	private String replaceBlank(String fileName) {
		if(fileFilter(fileName)){
			fileName=fileName.replace("+", "%20");
		}
		return fileName;
	}
	
	private boolean fileFilter(String fileName) {
		boolean filter=false;
		if(fileName.contains("+")){
			filter=true;
		}
		return filter;
	}
	
	
	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return new FileInputStream(mFile);
	}

	/**
	 * Example: a 200-byte header, a 1000-byte file, 0 bytes transferred and the 13-character
	 * tailer give 1213. Once 400 bytes are sent, the result drops to 813. Returns -1 if the header
	 * cannot be encoded.
	 */
	@Override
	public long getContentLength() {
		long contentLength = -1L;
		try {
			byte[] reqByteArray = mRequestHeader.getBytes("UTF-8");
			int headerSize = reqByteArray.length;
			int tailerSize = mRequestTailer.length();
			contentLength = headerSize + mFile.length() - mTransferedFileLengthInBytes + tailerSize;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		return contentLength;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
	
	@Override
	public void writeTo(final OutputStream outStream) throws IOException {
		if (outStream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		
		InputStream instream = new FileInputStream(mFile);
		try {
			long mCountStartTime = SystemClock.uptimeMillis();
			int count = 1;
			int maxBufferSize = 4096;
			byte[] buffer = new byte[maxBufferSize];
			
			// The header is written in full even when resuming; only the file part is skipped by
			// the offset.
			outStream.write(mRequestHeader.getBytes("UTF-8"));
			
			int bytesRead = 0;
			RandomAccessFile tempUploadRandomAccessFile = new RandomAccessFile(mFile,"r");
			// resume from the already transferred offset
			tempUploadRandomAccessFile.seek(mTransferedFileLengthInBytes);
			
			// Reads in 4096-byte blocks and stops at end of file or once the counter reaches the
			// length captured in the constructor.
			while ((bytesRead = tempUploadRandomAccessFile.read(buffer)) != -1 && mTransferedFileLengthInBytes < mTotalFileLengthInBytes) {
				count += 1;
				// Requests a garbage collection on every hundredth block.
				if(count % 100 == 0)
					System.gc();
				outStream.write(buffer, 0, bytesRead);
				mTransferedFileLengthInBytes += bytesRead;
				long mCurrentTime = SystemClock.uptimeMillis();
				float timeElapsed = (float) ((mCurrentTime - mCountStartTime) / 1000.0);
			}
			tempUploadRandomAccessFile.close();
			outStream.write(mRequestTailer.getBytes());
			outStream.flush();
		} finally {
			// Closes the caller's stream as well, so nothing can follow the entity on it.
			outStream.close();
			instream.close();
		}
	}
	
	/**
	 * Object.clone makes a shallow copy that shares mFile and the strings and copies the current
	 * transferred count.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
