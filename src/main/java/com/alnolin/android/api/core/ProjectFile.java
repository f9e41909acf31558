/*
 * Holds one upload file's name, content type and bytes, set only by the constructor and read
 * through getters; the byte array is kept and returned as passed in.
 */
package com.alnolin.android.api.core;

/**
 * One file to upload as a part of LegoHTTPPostMultipartHandler's request.
 */
public class ProjectFile {

	private String filename;
	private String contenttype;
	private byte[] filedata;

	public ProjectFile(String filename, String contenttype, byte[] filedata) {
		this.filename = filename;
		this.contenttype = contenttype;
		this.filedata = filedata;
	}

	public String getFilename() {
		return filename;
	}

	public String getContenttype() {
		return contenttype;
	}

	public byte[] getFiledata() {
		return filedata;
	}
}
