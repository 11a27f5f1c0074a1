package com.belvenix.interfaces;

import javax.servlet.ServletContext;

/**
 * Gives access to the Spring bean factory of a web application (served through
 * InterfaceProvider under the name "ISpringBeanFactory" when Spring is present).
 */
public interface ISpringBeanFactory {

    /**
     * The bean factory (an org.springframework.beans.factory.BeanFactory) of the application.
     */
    public Object getBeanFactory(ServletContext servletContext) throws Exception;
}
