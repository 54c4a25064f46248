package com.ralnoro.dm.common.server;

import org.springframework.web.context.support.WebApplicationContextUtils;

import flex.messaging.FactoryInstance;
import flex.messaging.FlexContext;
import flex.messaging.FlexFactory;
import flex.messaging.config.ConfigMap;

/**
 * Flex factory that hands a remoting destination the Spring bean named by its source property, so
 * that the services get their autowired fields and their Spring scope.
 */
public class SpringFactory implements FlexFactory {

    public void initialize(String id, ConfigMap configMap) {
    }

    public FactoryInstance createFactoryInstance(String id, ConfigMap properties) {
        FactoryInstance instance = new FactoryInstance(this, id, properties);
        // Without a source property the destination id names the bean.
        instance.setSource(properties.getPropertyAsString(SOURCE, id));
        return instance;
    }

    public Object lookup(FactoryInstance instance) {
        // Looked up on each call so the bean's scope applies; throws IllegalStateException without
        // a root web application context.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(FlexContext.getServletContext())
                .getBean(instance.getSource());
    }
}
