package com.ralnoro.dm.common.spring.annotations;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.ReflectionUtils;

/**
 * Spring bean post-processor that fills the {@link Log} fields of every bean, including those
 * declared in superclasses, with <code>LoggerFactory.getLogger(bean class)</code>. It runs
 * before the other post-processors, so the loggers are set when the <code>@PostConstruct</code>
 * methods are called.
 */
public class LogInjector
	implements BeanPostProcessor, PriorityOrdered
{
	@Override
	public Object postProcessBeforeInitialization(final Object bean, String beanName) throws BeansException
	{
		ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback()
		{
			@Override
			public void doWith(Field field) throws IllegalAccessException
			{
				ReflectionUtils.makeAccessible(field);
				// Named after the runtime class, so a field declared in a superclass gets the
				// subclass's logger.
				field.set(bean, LoggerFactory.getLogger(bean.getClass()));
			}
		}, new ReflectionUtils.FieldFilter()
		{
			@Override
			public boolean matches(Field field)
			{
				// A @Log field of any type other than exactly Logger is left untouched.
				return field.isAnnotationPresent(Log.class) && field.getType().equals(Logger.class);
			}
		});
		// The same bean is returned, never a wrapper.
		return bean;
	}

	@Override
	public int getOrder()
	{
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
