/*
 * Client for the remote filing service. connect builds the SOAP port proxy; login sends the
 * credentials and keeps the parsed LoginInfo; uploadYJBA, replaceProject and addProject each read
 * a file from disk and send its bytes with the authcode, company ID and user ID from that
 * LoginInfo. Every remote call returns a JSON string that fastjson maps onto the matching result
 * type. Calls must run in the order connect, then login, then any file operation. logout clears
 * the stored login so that isLogin reports false, and read or parse failures are logged and
 * rethrown as RemoteBusinessException with a user-facing message.
 */
package com.drametia.atom.shell.yjba.service;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IYJBAService;
import com.drametia.atom.shell.yjba.wsdl.YJBAServer;
import com.drametia.atom.shell.yjba.wsdl.YJBAServerSoap;
import com.drametia.atom.transfer.gjmd.model.AddProjectInfo;
import com.drametia.atom.transfer.gjmd.model.LoginInfo;
import com.drametia.atom.transfer.gjmd.model.ReplaceInfo;
import com.drametia.atom.transfer.gjmd.model.UpLoadInfo;
import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;

import java.io.IOException;

public class YJBAServiceImpl implements IYJBAService {

	/**
	 * Set only by connect; every remote method dereferences it, so connect must run before login
	 * or any file operation.
	 */
	private YJBAServerSoap soap;
	/**
	 * Holds the session credentials from the last parsed login reply; null before the first login
	 * and after logout.
	 */
	private LoginInfo loginInfo;

	public void connect() {
		final YJBAServer yjbaServer = new YJBAServer();
		soap = yjbaServer.getYJBAServerSoap();
	}

	public LoginInfo login( final String companyName, final String userName, final String password ) throws RemoteBusinessException {
		try {
			// The password is passed through Base64Utils.encodeStr first, so the service receives
			// the encoded form and not the text the caller typed.
			final String pass64 = Base64Utils.encodeStr( password );
			HyLogUtil.logInfo( getClass(), "登录业绩备案系统" );
			final String result = soap.login( companyName, userName, pass64 );
			// The reply is stored even when it reports a failed login; isLogin later checks its
			// isSuccess flag instead of relying on this method returning normally.
			loginInfo = JSONObject.parseObject( result, LoginInfo.class );
			HyLogUtil.logInfo( getClass(), "登录业绩备案系统成功，企业名：" + companyName + "用户名" + userName );
			return loginInfo;
		} catch ( Exception e ) {
			// Any failure ends here, including a null soap when connect was skipped or an
			// unparseable reply; loginInfo keeps its previous value, and the thrown exception
			// carries only a fixed message while the cause goes to the log.
			HyLogUtil.logInfo( getClass(), "登录业绩备案系统失败，原因：" + e.getLocalizedMessage() );
			throw new RemoteBusinessException( "登录失败" );
		}
	}

	public UpLoadInfo uploadYJBA( final String filePath ) throws RemoteBusinessException {
		try {
			HyLogUtil.logInfo( getClass(), "开始上传项目，读取路径" + filePath );
			// The whole file is read into memory and sent as one byte array; an IOException here
			// skips the remote call entirely.
			final byte[] contents = FileUtil.readFile( filePath );
			HyLogUtil.logInfo( getClass(), "调用上传接口" );
			// Needs a prior login: all three credentials come from loginInfo, and a null loginInfo
			// raises an exception that neither catch clause below handles, so it propagates
			// unchanged.
			final String result = soap.uploadYJBA( loginInfo.getAuthcode(), loginInfo.getCompanyID(), loginInfo.getUserID(), contents );
			HyLogUtil.logInfo( getClass(), "调用上传接口返回值" + result );
			// A reply that is not valid JSON raises JSONException, which is turned into a
			// RemoteBusinessException below.
			return JSONObject.parseObject( result, UpLoadInfo.class );
		} catch ( IOException e ) {
			HyLogUtil.logInfo( getClass(), "调用上传接口失败，原因" + e.getLocalizedMessage() );
			throw new RemoteBusinessException( "读取备案文件压缩包发生错误，" + e.getLocalizedMessage() );
		} catch ( JSONException e ) {
			HyLogUtil.logInfo( getClass(), "调用上传接口解析Json失败，原因" + e.getLocalizedMessage() );
			throw new RemoteBusinessException( "解析业绩备案系统返回数据错误。" );
		}
	}

	public ReplaceInfo replaceProject( final String filePath ) throws RemoteBusinessException {
		try {
			HyLogUtil.logInfo( getClass(), "开始替换项目，读取路径" + filePath );
			final byte[] contents = FileUtil.readFile( filePath );
			HyLogUtil.logInfo( getClass(), "调用替换接口" );
			// Same credentials and file bytes as uploadYJBA, sent to the replace operation; it has
			// the same precondition of a stored loginInfo.
			final String result = soap.replaceProject( loginInfo.getAuthcode(), loginInfo.getCompanyID(), loginInfo.getUserID(), contents );
			HyLogUtil.logInfo( getClass(), "调用替换接口返回值" + result );
			return JSONObject.parseObject( result, ReplaceInfo.class );
		} catch ( JSONException je ) {
			HyLogUtil.logInfo( getClass(), "调用替换接口失败，原因" + je.getLocalizedMessage() );
			throw new RemoteBusinessException( "解析业绩备案系统返回数据错误。" );
		} catch ( IOException e ) {
			HyLogUtil.logInfo( getClass(), "调用替换接口解析Json失败，原因" + e.getLocalizedMessage() );
			throw new RemoteBusinessException( "取备案文件压缩包发生错误," + e.getLocalizedMessage() );
		}
	}

	public AddProjectInfo addProject( final String filePath ) throws RemoteBusinessException {
		try {
			HyLogUtil.logInfo( getClass(), "开始追加项目，读取路径" + filePath );
			final byte[] contents = FileUtil.readFile( filePath );
			HyLogUtil.logInfo( getClass(), "调用追加接口" );
			// Same request shape as uploadYJBA and replaceProject, sent to the add operation and
			// parsed into AddProjectInfo.
			final String result = soap.addProject( loginInfo.getAuthcode(), loginInfo.getCompanyID(), loginInfo.getUserID(), contents );
			HyLogUtil.logInfo( getClass(), "调用追加接口返回值" + result );
			return JSONObject.parseObject( result, AddProjectInfo.class );
		} catch ( JSONException je ) {
			HyLogUtil.logInfo( getClass(), "调用追加接口失败，原因" + je.getLocalizedMessage() );
			throw new RemoteBusinessException( "解析业绩备案系统返回数据错误。" );
		} catch ( IOException e ) {
			HyLogUtil.logInfo( getClass(), "调用追加接口解析Json失败，原因" + e.getLocalizedMessage() );
			throw new RemoteBusinessException( "取备案文件压缩包发生错误," + e.getLocalizedMessage() );
		}
	}

	public boolean isLogin() {
		if ( loginInfo == null ) {
			return false;
		}
		if ( loginInfo.isIsSuccess() ) {
			return true;
		}
		return false;
	}

	public void logout() {
		// Only the local session is dropped; no remote call is made, and soap stays built, so a
		// later login needs no new connect.
		loginInfo = null;
	}
}
