/*
 * Mutable holder for five strings: compCode, engNo, refKey, and a server and a client filename,
 * each starting empty. No constructor is declared, so Java supplies the no-argument default.
 */
package com.evsania.hemm.app.to;

public class PhotoTO {

	private String mCompCode = "";
	private String mEngNo = "";
	private String mRefKey = "";
	private String mServerFilename = "";
	private String mClientFilename = "";

	public String getCompCode() {
		return mCompCode;
	}

	public void setCompCode(String compCode) {
		this.mCompCode = compCode;
	}

	public String getEngNo() {
		return mEngNo;
	}

	/**
	 * Here the parameter name differs from the field, so the assignment reaches mEngNo without a
	 * this. prefix.
	 */
	public void setEngNo(String engNo) {
		mEngNo = engNo;
	}

	public String getRefKey() {
		return mRefKey;
	}

	public void setRefKey(String refKey) {
		this.mRefKey = refKey;
	}

	public String getServerFilename() {
		return mServerFilename;
	}

	public void setServerFilename(String serverFilename) {
		this.mServerFilename = serverFilename;
	}

	public String getClientFilename() {
		return mClientFilename;
	}

	public void setClientFilename(String clientFilename) {
		this.mClientFilename = clientFilename;
	}

}
