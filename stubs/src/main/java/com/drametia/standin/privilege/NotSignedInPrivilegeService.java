/*
 * Stand-in for the maker's licence, membership and account server, which the program reaches
 * through com.drametia.atom.cost.business.intf.IPrivilegeService and which is not here.
 * Written for this program's callers only; not the server. It answers as the server does for a
 * user who is not signed in and has no membership, whatever is asked: nothing is allowed, there
 * is no account, user, serial number or authorisation, and reports to the server are dropped.
 * It keeps no state, so no setting, date, file, key or call changes an answer.
 */
package com.drametia.standin.privilege;

import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.security.protect.LoginInfo;

/**
 * Refuses every licence and membership check.
 */
public class NotSignedInPrivilegeService implements IPrivilegeService {

	/** canUseBidFunc: any answer other than 0 refuses. */
	private static final int BID_FUNC_REFUSED = 1;

	/** registAuthenID: the server's error code for a user who has bought no projects. */
	private static final String NO_PROJECT_BOUGHT = "1005";

	/** No sign-in window here: not signed in. */
	public boolean login() {
		return false;
	}

	public boolean login(int mode, int handleType) {
		return false;
	}

	public boolean canUse(String funcCode) {
		return false;
	}

	public boolean canUseStatus(String checkName, boolean unauthorizedAllowed) {
		return false;
	}

	public int canUseBidFunc(String checkName, String flag) {
		return BID_FUNC_REFUSED;
	}

	public boolean canRegistAuth(String lisenceID) {
		return false;
	}

	/** A numeric answer is an error code to the caller, so the project is not registered. */
	public String registAuthenID(String strCodingMac) {
		return NO_PROJECT_BOUGHT;
	}

	public boolean isProjectTimeOut(long currDate, long endDate) {
		return true;
	}

	public boolean isFreeUser() {
		return true;
	}

	public boolean isProjectAccountMember() {
		return false;
	}

	public boolean isOrbUser() {
		return false;
	}

	/** No server is reached. */
	public boolean isOffLine() {
		return true;
	}

	public boolean hasOtherMember(Integer... includeMemberIds) {
		return false;
	}

	public boolean hasPSMember() {
		return false;
	}

	public boolean hasMember(Integer memberId) {
		return false;
	}

	public boolean hasG3NBidMember() {
		return false;
	}

	public boolean putPort(int port, int handleType) {
		return false;
	}

	/** Nothing is deleted. */
	public boolean deleteFile(String sFilePath) {
		return false;
	}

	/** Callers take the current time when there is no login information. */
	public LoginInfo genLoginInfo() {
		return null;
	}

	public String[] getReportSchemeXml() {
		return new String[0];
	}

	public String getDefaultArea() {
		return null;
	}

	public String getMonFileDeadLine(String fileName) {
		return null;
	}

	public String getSerialNumber() {
		return null;
	}

	public String getEncSerialNumber(String serialNumber) {
		return null;
	}

	public String getErrorMsg() {
		return null;
	}

	public String getUserName() {
		return null;
	}

	/** Neither of the real-name types (1, 2). */
	public int getAuthType() {
		return 0;
	}

	public String getAuthName() {
		return null;
	}

	public String getLoginStyle() {
		return null;
	}

	public String getCurUserID() {
		return null;
	}

	public String getCurToken() {
		return null;
	}

	public String getAuthCode() {
		return null;
	}

	public String getAuthTime() {
		return null;
	}

	public String getCurIP() {
		return null;
	}

	public void addPrivilegeChecker(String checkName, int checkType) {
	}

	public void removePort(int port) {
	}

	public void refreshFile(int fileType, String fileName, double fileSize, String remark) {
	}

	/** The server's windows (sign-in, real name, …) are not here. */
	public void showUI(String handleType) {
	}

	public void updateHandleType(int handleType) {
	}

	public void addHandleType(Integer handleType, String memberName) {
	}

	public void clearCache(String cacheKey) {
	}

	public void saveRecentFile(int type, String filePath) {
	}

	public void refreshWorkbenchGlobalParams() {
	}
}
