/*
 * Spring XML namespace handler that binds the repositories element to Spring Data's repository
 * parser, configured with MybatisRepositoryConfigurationExtension.
 */
package com.nordarel.mybatis.commons.repository.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.data.repository.config.RepositoryBeanDefinitionParser;
import org.springframework.data.repository.config.RepositoryConfigurationExtension;

public class MybatisRepositoryHandler extends NamespaceHandlerSupport {
	 public void init() {
		 RepositoryConfigurationExtension extension = new MybatisRepositoryConfigurationExtension();
	        RepositoryBeanDefinitionParser repositoryBeanDefinitionParser = new RepositoryBeanDefinitionParser(extension);
	        // Only the repositories element is handled; other elements in this namespace have no
	        // parser.
	        registerBeanDefinitionParser("repositories", repositoryBeanDefinitionParser);
	    }
}
