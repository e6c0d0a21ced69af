/*
 * Plain mutable holder for three strings: engineer, engineer name and click. Each starts as an
 * empty string, and the setters store whatever they get, null included, without checks.
 */
package com.evsania.hemm.app.to;

public class EngineerAssignTO {

	private String mEngineer = "";
	private String mEngineerName = "";
	private String mClick = "";


	public EngineerAssignTO() {
	}

	public String getEngineer() {
		return mEngineer;
	}

	public void setEngineer(String engineer) {
		mEngineer = engineer;
	}

	public String getEngineerName() {
		return mEngineerName;
	}

	public void setEngineerName(String engineerName) {
		mEngineerName = engineerName;
	}

	public String getClick() {
		return mClick;
	}

	public void setClick(String click) {
		mClick = click;
	}
}
