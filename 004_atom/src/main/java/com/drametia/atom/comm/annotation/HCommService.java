/*
 * Runtime, inheritable class annotation that marks a shared-memory callback for
 * ServiceFactory.addSMServices, which registers the callback under its interfaces at the given
 * priority.
 */
package com.drametia.atom.comm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is what lets addSMServices read it through getAnnotation.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface HCommService {
	/**
	 * 服务名称。
	 */
	String name() default "";

	/**
	 * 注册优先级。
	 * <p/>
	 * <p>同一个实例对信息处理有多个服务时，将获得最高优先级的执行机会。</p>
	 * <p>优先级数字越大，生效级别越高。默认值10。</p>
	 *
	 * @see com.drametia.atom.comm.ServiceFactory#registerService(Class, Object)
	 */
	int priority() default 10;
	
}
