/*
 * Decides whether a project should be registered for authentication with the privilege service,
 * runs that registration through SWT dialogs, and checks whether a project already holds a valid
 * authentication number. Each method gets its own IPrivilegeService from ServiceFactory.
 * needRegistAuthenID uses isAccountProject as its last check. A successful registration stores the
 * returned number on the project and locks the project name, which is what isAccountProject later
 * checks. The string constants are message texts.
 */
package com.drametia.atom.cost.extend.AccessControl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.widgets.Display;

public class ProjectAccountHandler {
	public static String NULL_PARAMETER = "参数为空";
	public static String VALID_USER="会员不存在";//会员无效
	public static String VALID_TOKEN= "token失败";//token无效
	public static String PASS_FAIL="解密失败";//密钥错误
	public static String INSUFFICIENT_FUNDS="会员项目数量不足";//计价数量不足
	public static String VALIDNAME_NOFUNC="验证码与项目名称不匹配";//无权使用这个功能
	public static String VALIDAUTHID_NOFUNC="验证码与会员不匹配";
	public static String SERVICE_FAIL="服务器系统错误";
	public static String VALID_AUTHENCODE="认证码不存在";
	public static String NOT_MATCH="认证码与项目名称不匹配";
	public static String SERVICE_NOFUNC="服务器无该方法";
	/**
	 * 判断会员是否项目账户会员
	 */
	public static boolean isProjectBidMember(){
		IPrivilegeService service= ServiceFactory.createService(IPrivilegeService.class);
		return service.isProjectAccountMember();
	}
	/**
	 * 判断是否需要认证认证码
	 * @param Project project
	 * @return 是否需要认证认证码
	 */
	public static boolean needRegistAuthenID(Project project){
		IPrivilegeService service= ServiceFactory.createService(IPrivilegeService.class);
		// The checks run in order, and the first one that fails ends the method with false.
		// Registration is needed only when the project passes every check.
		if(!service.isProjectAccountMember()){return false;}
		if(service.canUse("CAN_USE_FUNC")){return false;}//版本未控制才需要认证
		if(CostQuotaUtil.isXMCostQuota(project)){return false;}//该类定额不使用此功能
		if(!service.canRegistAuth(project.getName())){return false;}//项目数量无法认证
		if(isAccountProject(project)){return false;}//已经认证
		return true;
	}
	/**
	 *  注册认证码
	 * @param Project project
	 * @return 是否认证成功
	 */
	public static boolean registAuthenID(Project project){
		// The buffer is a flag shared with the Runnable: it stays empty on success, and any
		// failure path appends false to it. syncExec runs the dialogs on the UI thread and blocks
		// until they finish, so the flag is filled before it is read at the end.
		final StringBuffer result = new StringBuffer();
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				IPrivilegeService service= ServiceFactory.createService(IPrivilegeService.class);
				if(!service.canRegistAuth(project.getName())){
					DialogAssistant.openInfomation("您当前工程未认证，且已购项目数量为0，无法认证，该功能不可使用！");
					result.append(false);
				}else if(DialogAssistant.openConfirm("您当前工程未认证，注册认证享受更多服务，是否认证？\n注：注册认证后会保存工程，请耐心等待！")){
					String errorCode = service.registAuthenID(project.getName());
					// A numeric reply is an error code: 1005 and 3001 get their own messages, any
					// other number fails without a message. A non-numeric reply is taken as the
					// new authentication number.
					if(NumberUtil.isDouble(errorCode)){
						switch (Integer.valueOf(errorCode)) {
						case 1005:
							DialogAssistant.openInfomation("已购项目数量为0,无法认证！");
							break;
						case 3001:
							DialogAssistant.openInfomation("注册认证地址有误，注册失败！");
							break;
						default:
							break;
						}
						result.append(false);
					}else{
						//项目认证－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
						project.setAuthenNo(errorCode);
						project.setProjectNameLock(true);//锁定项目名称
						DialogAssistant.openInfomation("注册认证成功！");
					}
				}else{
					result.append(false);
				}
			}
		});
		// For example, if the user cancels the confirm dialog, "false" is appended, the length
		// becomes 5, and the method returns false.
		if(result.toString().length()<=0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 判断当前项目是否是认证项目
	 * @param Project project
	 */
	public static boolean isAccountProject(Project project){
		if(project==null){return false;}
		// Without a stored authentication number, the service is not asked at all.
		if(StringUtil.isStringEmptyOrNull(project.getAuthenNo())){return false;}
		IPrivilegeService service= ServiceFactory.createService(IPrivilegeService.class);
		// The project counts as authenticated only when the service returns 0 for this number and
		// project name. Any other value means it does not.
		if(service.canUseBidFunc(project.getAuthenNo(), project.getName())==0){
			return true;
		}
		return false;
	}
}
