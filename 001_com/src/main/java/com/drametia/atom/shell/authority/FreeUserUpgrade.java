/*
 * Shows a single upgrade popup: a system-modal, trimless shell painted with a background image, a
 * QR code and a message. Each public entry point picks a message and calls show. show first closes
 * any popup still held in the static shell field, so this class keeps at most one open. Clicks in
 * fixed regions of the image either close the popup or launch the upgrade URL through
 * Program.launch, and Escape also closes it.
 */
package com.drametia.atom.shell.authority;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.resource.cursor.CursorManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.util.ImageUtils;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;

public class FreeUserUpgrade {
	private static final String IMG_BACK = "icons/upgrade.png"; //$NON-NLS-1$

	private static final String INFO_QUOTA_LIMIT = "当前已使用%d条定额，还可使用%d条。";
	private static final String INFO_QUOTA_EMPTY = "当前已使用%d条定额，无法再增加定额。";

	/**
	 * Shared by show and the close handlers. Every close path in this class resets it to null.
	 */
	private static Shell shell = null;

	public static void showLogin(Shell parent) {
        showFeature(parent, "您当前是免费会员，升级享受更多服务：");
	}

	public static void showFeature(Shell parent) {
		show(parent, "本功能为付费会员专享，请升级：");
	}
	
	/**
	 * For example, quotacount 30 and quotamatch 50 give the limit message with 30 used and 20
	 * left. A quotacount of 50 or more gives the no-more message with only the used count.
	 */
	public static void showQuotaLimit(Shell parent,int quotacount,int quotamatch) {
		String info = "";
		if(quotacount < quotamatch) {
			info = String.format(INFO_QUOTA_LIMIT, quotacount,quotamatch-quotacount);
		}else {
			info = String.format(INFO_QUOTA_EMPTY, quotacount);
		}
		
		show(parent, info);
	}
	
	private static void show(Shell parent,final String msg) {
		if( shell != null)
		{	
			// The old shell may already be disposed, and SWT throws when a disposed widget is
			// used, so it is only closed while still alive.
			if( !shell.isDisposed() )
				shell.close();
			shell = null;
		}
		Shell parentShell = parent;
		if( parentShell == null ){
			shell = new Shell( SWT.SYSTEM_MODAL | SWT.NO_TRIM );
		}
		else{
			shell = new Shell( parentShell,  SWT.SYSTEM_MODAL | SWT.NO_TRIM);
		}
		final Image image = ResourceManager.getImage(IMG_BACK);
		Canvas canvas = new Canvas(shell, SWT.NO_BACKGROUND);

		ImageData id = image.getImageData();
		shell.setSize(id.width,id.height);
		canvas.setSize( id.width,id.height);
		// The QR image is rebuilt on each paint and disposed in finally, so repeated repaints do
		// not pile up native image handles.
		canvas.addPaintListener( new PaintListener(){
				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					gc.drawImage( image, 0, 0);
					Image qrImage = null;
					try{
						String url = null;
						try {
							IPrivilegeService uiService = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
						    url = GlobalParams.getParams().getWXMallPath(uiService.getCurUserID(), uiService.getCurToken());
						} catch (Exception e2) {
							url = GlobalParams.getParams().getWXMallPath("0", null);		    		
						}
						qrImage = ImageUtils.createQRCode(url, "icons/BDM360_LOGO_24.png", 120);
						// These offsets position the 120-pixel QR code, and then the message,
						// inside the background image.
						gc.drawImage(qrImage, 117, 85);
						gc.setFont(ResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
						gc.setForeground(ColorUtils.COLOR_WHITE);
						gc.drawText( msg , 35, 25, true);
					}finally{
						if(qrImage != null)
							qrImage.dispose();
					}
				}
		});
		
		canvas.addMouseListener( new MouseAdapter(){
			public void mouseDown(MouseEvent e) {
				// The close area and the mall area do not overlap: the mall area lies at x 82–140,
				// y 294–306, and the close area at x 320–357, y 6–44.
				if( inClose(e.x,e.y) ){
					CursorManager.setCursorNull();
			        shell.close();
			        shell = null;
				}
				else if( inDrametiaMall( e.x , e.y)){
					loginDrametiaMall();
				}
			}
		});

		// 设置鼠标移动、形状和监听
		canvas.addMouseMoveListener( new MouseMoveListener(){
				
			public void mouseMove(MouseEvent e) {
					if( inDrametiaMall(e.x,e.y) || inClose(e.x,e.y) )
						CursorManager.setCursorHand();
					else
						CursorManager.setCursorNull();
				}
		});
		
		shell.setLocation(DialogUtil.getCenterInitialLocation(new Point(id.width, id.height)));

		shell.addKeyListener( new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if (e.character == '\u001b') { // Escape
			        shell.close();
			        shell=null;
				}
			}
		});
		shell.open();
	}
	
	/**
	 * Builds the upgrade URL from the current user ID and token. Unlike the paint code, this
	 * method does not catch exceptions.
	 */
	protected static void loginDrametiaMall() {
		IPrivilegeService service = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		String cUserID = service.getCurUserID();
		String token = service.getCurToken();
		String wxbgUrl = GlobalParams.getParams().getUpgradeMemberPath(cUserID, token);
		browseURL(wxbgUrl);
	}

	private static void browseURL(String url) {
		Program.launch(url);
	}

	/**
	 * Bounds are canvas pixels of the background image, inclusive at both ends.
	 */
	private static boolean inDrametiaMall( int x, int y){
		if( x >=  82 && x <= 140 && y >= 294 && y <= 306 )
			return true;
		return false;
	}
	
	private static boolean inClose( int x, int y ){
		if( x >=  320 && x <= 357 && y >= 6 && y <= 44 )
			return true;
		return false;
	}

	
	public static void showFeature(Shell parent, String message) {
		show(parent, message);
	}
}
