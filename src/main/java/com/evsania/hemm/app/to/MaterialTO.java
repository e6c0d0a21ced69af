/*
 * Mutable holder for one material record: eleven strings and one double quantity, with plain
 * getters and setters that neither validate nor convert. The strings start empty except mCodeName,
 * and the quantity starts at 0.0.
 */
package com.evsania.hemm.app.to;

public class MaterialTO {

	private String mCompCode = "";
	private String mEngNo = "";
	private String mCardId = "";
	private String mCardName = "";
	private String mTrnsNo = "";
	private String mTrnsDept = "";
	private String mTrnsDate = "";
	private String mCode = "";
	/**
	 * Unlike its neighbours, mCodeName has no initialiser, so getCodeName returns null on a fresh
	 * object; callers that concatenate or compare it must handle that.
	 */
	private String mCodeName;
	/**
	 * A double holds the quantity, so fractional amounts are kept, but binary rounding applies: a
	 * sum such as 0.1 + 0.2 stored here reads back as 0.30000000000000004.
	 */
	private double mQty = 0.0;
	private String mClosed = "";
	private String mClick = "";

	public MaterialTO() {
	}

	public String getCompCode() {
		return mCompCode;
	}

	public void setCompCode(String mCompCode) {
		this.mCompCode = mCompCode;
	}

	public String getEngNo() {
		return mEngNo;
	}

	public void setEngNo(String mEngNo) {
		this.mEngNo = mEngNo;
	}

	public String getCardId() {
		return mCardId;
	}

	public void setCardId(String mCardId) {
		this.mCardId = mCardId;
	}

	public String getCardName() {
		return mCardName;
	}

	public void setCardName(String mCardName) {
		this.mCardName = mCardName;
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

	public double getQty() {
		return mQty;
	}

	public void setQty(double mQty) {
		this.mQty = mQty;
	}

	public String getTrnsDate() {
		return mTrnsDate;
	}

	public void setTrnsDate(String mTrnsDate) {
		this.mTrnsDate = mTrnsDate;
	}

	public String getTrnsDept() {
		return mTrnsDept;
	}

	public void setTrnsDept(String mTrnsDept) {
		this.mTrnsDept = mTrnsDept;
	}

	public String getTrnsNo() {
		return mTrnsNo;
	}

	public void setTrnsNo(String mTrnsNo) {
		this.mTrnsNo = mTrnsNo;
	}

	public String getClosed() {
		return mClosed;
	}

	public void setClosed(String mClosed) {
		this.mClosed = mClosed;
	}

	public String getClick() {
		return mClick;
	}

	public void setClick(String click) {
		mClick = click;
	}
}
