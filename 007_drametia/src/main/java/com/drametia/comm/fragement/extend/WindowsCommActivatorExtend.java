/*
 * Registers the Windows implementations of the mole support and OS support services with
 * ServiceFactory when the communication activator starts.
 */
package com.drametia.comm.fragement.extend;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.extend.ICommActivatorExtend;
import com.drametia.atom.service.inf.IMoleSupportService;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.runtime.windows.api.WindowsSupportServiceImpl;
import com.drametia.runtime.windows.dll.MoleSupportDllImpl;

public class WindowsCommActivatorExtend implements ICommActivatorExtend{

    @Override
    public void extendStart() {
        // 在后台线程中注册Windows平台服务
        Thread loadThread = new Thread(()->{
            // extendStart returns before these two registrations finish, because nothing here
            // waits on the thread.
            ServiceFactory.registerService(IMoleSupportService.class,new MoleSupportDllImpl());
            ServiceFactory.registerService(IOSSupportService.class,new WindowsSupportServiceImpl());
        });
        loadThread.start();
    }

}
