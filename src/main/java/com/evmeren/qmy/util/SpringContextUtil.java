/*
 * Spring injects its application context into a static field when this component is created. The
 * static methods depend on that field, so they work only after the injection.
 */
package com.evmeren.qmy.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring上下文持有者,供非Spring管理的对象按名称取Bean
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(SpringContextUtil.class);

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/**
	 * 按名称取Bean;当前值不为空时直接返回当前值
	 */
	public static Object getBean(String name, Object current) {
		// Callers can keep a bean in a field and pass it back in, so the context is queried only
		// while that field is null.
		if (current != null) {
			return current;
		}
		return context.getBean(name);
	}

	public static void printAllBeans() {
		for (String name : context.getBeanDefinitionNames()) {
			log.info("【配置】已加载Bean:[{}]", name);
		}
	}
}
