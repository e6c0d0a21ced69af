/*
 * Mutable holder for one material result: a code, a code name, two double quantities and a warning
 * string, with plain accessors and no checks.
 */
package com.evsania.hemm.app.to;

public class MaterialSearchTO {

	private String mCode = "";
	private String mCodeName = "";
	private double mCurrentQty = 0.0;
	private double mSafeQty = 0.0;
	/**
	 * The warning starts as "N", and nothing here compares mCurrentQty with mSafeQty, so it
	 * changes only when setWarning is called.
	 */
	private String mWarning = "N";

	public MaterialSearchTO() {
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String mCode) {
		this.mCode = mCode;
	}

	public String getCodeName() {
		return mCodeName;
	}

	public void setCodeName(String mCodeName) {
		this.mCodeName = mCodeName;
	}

	public double getCurrentQty() {
		return mCurrentQty;
	}

	public void setCurrentQty(double mCurrentQty) {
		this.mCurrentQty = mCurrentQty;
	}

	public double getSafeQty() {
		return mSafeQty;
	}

	public void setSafeQty(double mSafeQty) {
		this.mSafeQty = mSafeQty;
	}

	public String getWarning() {
		return mWarning;
	}

	public void setWarning(String mWarning) {
		this.mWarning = mWarning;
	}

}
