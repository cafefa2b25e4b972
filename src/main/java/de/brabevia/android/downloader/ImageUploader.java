/*
 * Uploads the file at imagePath as a multipart part named "stream" using the caller-supplied
 * HttpPost. The call returns true only when the server answers 200, and the response body is
 * logged.
 */
package de.brabevia.android.downloader;

import de.brabevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ImageUploader {

	private HttpPost post;
	private String imagePath;
	
	public ImageUploader(HttpPost post, String imagePath) {
		this.post = post;
		this.imagePath = imagePath;
	}
	
    /**
     * A path that is not a regular file throws NoFileException. Any other failure is logged and
     * returns false.
     */
    public boolean upload() throws NoFileException {
    	
    	boolean success = false;

    	File imageFile = new File(imagePath);
    	if( !imageFile.isFile() ) {
    		throw new NoFileException();
    	}
    	
    	// create input stream
    	InputStream in = null;
    	try {
    		in = new FileInputStream(new File(imagePath));
    	} catch (Exception e) {
    		ZLog.e(e.getMessage());
    	}

    	try {
    		
            MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
            mpEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // FileBody reads the file itself when the entity is sent.
            mpEntity.addPart("stream", new FileBody(imageFile));
            post.setEntity(mpEntity.build());

	    	// execute request; a 30 s read timeout, as in HttpDownloader, ends a stalled answer
	    	BasicHttpParams httpParams = new BasicHttpParams();
	    	HttpConnectionParams.setSoTimeout(httpParams, 30000);
	    	HttpResponse wpsResponse = new DefaultHttpClient(httpParams).execute(post);
	    	
	    	// validate response status code
	    	StatusLine wpsResponseStatus = wpsResponse.getStatusLine();
	    	// The thrown IOException is caught below and turns into a false return.
	    	if( wpsResponseStatus.getStatusCode() != 200 ) {
	    		wpsResponse.getEntity().getContent().close();
	    		throw new IOException(wpsResponseStatus.getReasonPhrase());
	    	} else {
	    		
	    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    		wpsResponse.getEntity().writeTo(stream);
	    		stream.close();
	    		ResponseLogger.log("ImageUploader", stream.toString());
	    		success = true;
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			ZLog.e(e.getMessage());
			success = false;
		}
    	
    	try {
    		in.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return success;
    }
    
    /**
     * As a non-static inner class, it can only be created through an ImageUploader instance.
     */
    public class NoFileException extends Exception {}
}
