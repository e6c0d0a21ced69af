/*
 * Mutable holder for five strings: compCode, engNo, engineer, engineer name and click. Each starts
 * empty rather than null, but the setters store any value unchecked, so a getter can still return
 * null after a setter call.
 */
package com.evsania.hemm.app.to;

public class EngineerTO {

	private String mCompCode = "";
	private String mEngNo = "";
	private String mEngineer = "";
	private String mEngineerName = "";
	private String mClick = "";


	public EngineerTO() {
	}

	public String getCompCode() {
		return mCompCode;
	}

	/**
	 * The parameter shadows the field, so the this. prefix is what makes the assignment reach the
	 * field.
	 */
	public void setCompCode(String mCompCode) {
		this.mCompCode = mCompCode;
	}

	public String getEngineer() {
		return mEngineer;
	}

	public void setEngineer(String mEngineer) {
		this.mEngineer = mEngineer;
	}

	public String getEngineerName() {
		return mEngineerName;
	}

	public void setEngineerName(String mEngineerName) {
		this.mEngineerName = mEngineerName;
	}

	public String getEngNo() {
		return mEngNo;
	}

	public void setEngNo(String mEngNo) {
		this.mEngNo = mEngNo;
	}

	public String getClick() {
		return mClick;
	}

	public void setClick(String click) {
		mClick = click;
	}
}
