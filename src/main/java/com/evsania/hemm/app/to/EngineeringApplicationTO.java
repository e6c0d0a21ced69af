/*
 * Mutable holder for forty-four string fields and four boolean flags, each reached through a plain
 * getter and setter pair with no validation, conversion or cross-field logic. The strings have no
 * initialiser, so each one is null until its setter runs, while the flags start false. No method
 * reads a field other than its own, so related values, such as a status and its display name, stay
 * in step only if the caller sets both.
 */
package com.evsania.hemm.app.to;

/**
 * 고객 애플리케이션 화면의 detail 접수 정보를 담고 있는 transfer object.
 */
public class EngineeringApplicationTO {

    /**
     * No string here has an initialiser, so each getter returns null until its setter is called;
     * callers comparing values should call equals on a literal or check for null first, or a
     * NullPointerException follows.
     */
    private String mAcceptDate;
    private String mAcceptId;
    private String mAcceptMk;
    private String mAdjustDate;
    private String mAdjustId;
    private String mAnalyze;
    private String mApplicant;
    private String mApplyDate;
    private String mApplyNo;
    private String mApplyRemark;
    private String mApplyStatus;
    private String mApprove;
    private String mApproveId;
    private String mAttachefile;
    private String mCompDate;
    private String mContent;
    private String mCxlId;
    private String mCxlReason;
    private String mDealDate;
    /**
     * mEDate and mSDate, like the other date fields, are plain strings: the class neither parses
     * nor checks their format, so ordering or range checks belong to whoever reads them.
     */
    private String mEDate;
    private String mEType;
    private String mEngNo;
    private String mLastCompDate;
    private String mMailMk;
    private String mPendId;
    private String mPendReason;
    private String mPrDate;
    private String mPrNo;
    private String mPrRemark;
    private String mPrSeq;
    private String mPrStatus;
    private String mPrint;
    private String mRebReason;
    private String mRoomNo;
    private String mSDate;
    private String mStatus;
    private String mTrnsDept;
    private String mUserDept;
    private String mUserId;
    /**
     * Work time is split into two strings rather than numbers, so a total in minutes must parse
     * both: "2" and "30" give 2 * 60 + 30 = 150. The reader must also cope with null or
     * non-numeric text.
     */
    private String mWorkHour;
    private String mWorkMin;
    /**
     * mStatusName and mTrnsDeptName sit beside mStatus and mTrnsDept, but no setter touches its
     * partner, so changing one can leave the other stale.
     */
    private String mStatusName;
    private String mTrnsDeptName;

    private String mPhotoApplyUpload;
    /**
     * The four flags are primitives, so unlike the strings they can never be null; the false
     * initialisers repeat the default Java gives boolean fields.
     */
    private boolean mIsSameDept = false;
    private boolean mHasApproveAuth = false;
    private boolean mIsEngDept = false;
    private boolean mIsEngMgr = false;

    public String getAcceptDate() {
        return mAcceptDate;
    }

    /**
     * Setters take a parameter named exactly like the field, so the this. prefix is required;
     * without it the assignment would write the parameter to itself and leave the field unchanged.
     */
    public void setAcceptDate(String mAcceptDate) {
        this.mAcceptDate = mAcceptDate;
    }

    public String getAcceptId() {
        return mAcceptId;
    }

    public void setAcceptId(String mAcceptId) {
        this.mAcceptId = mAcceptId;
    }

    public String getAcceptMk() {
        return mAcceptMk;
    }

    public void setAcceptMk(String mAcceptMk) {
        this.mAcceptMk = mAcceptMk;
    }

    public String getAdjustDate() {
        return mAdjustDate;
    }

    public void setAdjustDate(String mAdjustDate) {
        this.mAdjustDate = mAdjustDate;
    }

    public String getAdjustId() {
        return mAdjustId;
    }

    public void setAdjustId(String mAdjustId) {
        this.mAdjustId = mAdjustId;
    }

    public String getAnalyze() {
        return mAnalyze;
    }

    public void setAnalyze(String mAnalyze) {
        this.mAnalyze = mAnalyze;
    }

    public String getApplyDate() {
        return mApplyDate;
    }

    public void setApplyDate(String mApplyDate) {
        this.mApplyDate = mApplyDate;
    }

    public String getApplyNo() {
        return mApplyNo;
    }

    public void setApplyNo(String mApplyNo) {
        this.mApplyNo = mApplyNo;
    }

    public String getApplyRemark() {
        return mApplyRemark;
    }

    public void setApplyRemark(String mApplyRemark) {
        this.mApplyRemark = mApplyRemark;
    }

    public String getApplyStatus() {
        return mApplyStatus;
    }

    public void setApplyStatus(String mApplyStatus) {
        this.mApplyStatus = mApplyStatus;
    }

    public String getApprove() {
        return mApprove;
    }

    public void setApprove(String mApprove) {
        this.mApprove = mApprove;
    }

    public String getApproveId() {
        return mApproveId;
    }

    public void setApproveId(String mApproveId) {
        this.mApproveId = mApproveId;
    }

    /**
     * The accessor keeps the field's spelling, Attachefile; renaming the method alone breaks every
     * caller that uses the current name.
     */
    public String getAttachefile() {
        return mAttachefile;
    }

    public void setAttachefile(String mAttachefile) {
        this.mAttachefile = mAttachefile;
    }

    public String getCompDate() {
        return mCompDate;
    }

    public void setCompDate(String mCompDate) {
        this.mCompDate = mCompDate;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public String getCxlId() {
        return mCxlId;
    }

    public void setCxlId(String mCxlId) {
        this.mCxlId = mCxlId;
    }

    public String getCxlReason() {
        return mCxlReason;
    }

    public void setCxlReason(String mCxlReason) {
        this.mCxlReason = mCxlReason;
    }

    public String getDealDate() {
        return mDealDate;
    }

    public void setDealDate(String mDealDate) {
        this.mDealDate = mDealDate;
    }

    /**
     * Under the JavaBeans decapitalisation rule, getEDate names a property EDate rather than
     * eDate, because its first two letters are both capitals; getSDate and getEType behave the
     * same way.
     */
    public String getEDate() {
        return mEDate;
    }

    public void setEDate(String mEDate) {
        this.mEDate = mEDate;
    }

    public String getEngNo() {
        return mEngNo;
    }

    public void setEngNo(String mEngNo) {
        this.mEngNo = mEngNo;
    }

    public String getEType() {
        return mEType;
    }

    public void setEType(String mEType) {
        this.mEType = mEType;
    }

    public String getLastCompDate() {
        return mLastCompDate;
    }

    public void setLastCompDate(String mLastCompDate) {
        this.mLastCompDate = mLastCompDate;
    }

    public String getMailMk() {
        return mMailMk;
    }

    public void setMailMk(String mMailMk) {
        this.mMailMk = mMailMk;
    }

    public String getPendId() {
        return mPendId;
    }

    public void setPendId(String mPendId) {
        this.mPendId = mPendId;
    }

    public String getPendReason() {
        return mPendReason;
    }

    public void setPendReason(String mPendReason) {
        this.mPendReason = mPendReason;
    }

    public String getPrDate() {
        return mPrDate;
    }

    public void setPrDate(String mPrDate) {
        this.mPrDate = mPrDate;
    }

    public String getPrint() {
        return mPrint;
    }

    public void setPrint(String mPrint) {
        this.mPrint = mPrint;
    }

    public String getPrNo() {
        return mPrNo;
    }

    public void setPrNo(String mPrNo) {
        this.mPrNo = mPrNo;
    }

    public String getPrRemark() {
        return mPrRemark;
    }

    public void setPrRemark(String mPrRemark) {
        this.mPrRemark = mPrRemark;
    }

    public String getPrSeq() {
        return mPrSeq;
    }

    public void setPrSeq(String mPrSeq) {
        this.mPrSeq = mPrSeq;
    }

    public String getPrStatus() {
        return mPrStatus;
    }

    public void setPrStatus(String mPrStatus) {
        this.mPrStatus = mPrStatus;
    }

    public String getRebReason() {
        return mRebReason;
    }

    public void setRebReason(String mRebReason) {
        this.mRebReason = mRebReason;
    }

    public String getSDate() {
        return mSDate;
    }

    public void setSDate(String mSDate) {
        this.mSDate = mSDate;
    }

    /**
     * mStatus, mApplyStatus and mPrStatus are three separate strings; no method here derives one
     * from another.
     */
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getTrnsDept() {
        return mTrnsDept;
    }

    public void setTrnsDept(String mTrnsDept) {
        this.mTrnsDept = mTrnsDept;
    }

    public String getUserDept() {
        return mUserDept;
    }

    public void setUserDept(String mUserDept) {
        this.mUserDept = mUserDept;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getWorkHour() {
        return mWorkHour;
    }

    public void setWorkHour(String mWorkHour) {
        this.mWorkHour = mWorkHour;
    }

    public String getWorkMin() {
        return mWorkMin;
    }

    public void setWorkMin(String mWorkMin) {
        this.mWorkMin = mWorkMin;
    }

    public String getStatusName() {
        return mStatusName;
    }

    public void setStatusName(String mStatusName) {
        this.mStatusName = mStatusName;
    }

    public String getTrnsDeptName() {
        return mTrnsDeptName;
    }

    public void setTrnsDeptName(String mTrnsDeptName) {
        this.mTrnsDeptName = mTrnsDeptName;
    }

    public String getApplicant() {
        return mApplicant;
    }

    public void setApplicant(String mApplicant) {
        this.mApplicant = mApplicant;
    }

    public String getRoomNo() {
        return mRoomNo;
    }

    public void setRoomNo(String mRoomNo) {
        this.mRoomNo = mRoomNo;
    }

    /**
     * mPhotoApplyUpload is declared apart from the other strings but behaves the same: it is null
     * by default and stored exactly as given.
     */
    public String getPhotoApplyUpload() {
        return mPhotoApplyUpload;
    }

    public void setPhotoApplyUpload(String mPhotoApplyUpload) {
        this.mPhotoApplyUpload = mPhotoApplyUpload;
    }

    /**
     * Under JavaBeans naming this pair defines a boolean property called isSameDept, not sameDept,
     * because the getter uses the get prefix; the same holds for the three flag pairs below.
     */
    public boolean getIsSameDept() {
        return mIsSameDept;
    }

    public void setIsSameDept(boolean mIsSameDept) {
        this.mIsSameDept = mIsSameDept;
    }

    public boolean getHasApproveAuth() {
        return mHasApproveAuth;
    }

    public void setHasApproveAuth(boolean mHasApproveAuth) {
        this.mHasApproveAuth = mHasApproveAuth;
    }

    public boolean getIsEngDept() {
        return mIsEngDept;
    }

    public void setIsEngDept(boolean mIsEngDept) {
        this.mIsEngDept = mIsEngDept;
    }

    public boolean getIsEngMgr() {
        return mIsEngMgr;
    }

    public void setIsEngMgr(boolean mIsEngMgr) {
        this.mIsEngMgr = mIsEngMgr;
    }

    /**
     * Constructor
     */
    public EngineeringApplicationTO() {
        // These assignments give the flags the values their declarations already set, so a fresh
        // instance has all four flags false and all strings null.
        mIsSameDept = false;
        mHasApproveAuth = false;
        mIsEngDept = false;
        mIsEngMgr = false;
    }

}
