package com.calranex.product.monitor.ep;

import com.calranex.product.monitor.ep.common.service.ServiceManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@ImportResource("classpath:spring-context.xml")
@ComponentScan(basePackages = { "com.calranex.product.monitor.ep.*.**", "com.uino.tarsier.primarykey" })
@SpringBootApplication
@Configuration
@EnableFeignClients(basePackages = { "com.calranex.product.cmdb.client.*.**", "com.uino.tarsier.primarykey" })
@EnableHystrix
public class SingleEPServer {

	public static void main(String[] args) throws Exception {
		SpringApplication app = new SpringApplication(SingleEPServer.class);
		// No web server is started; the context runs as a plain application.
		app.setWebApplicationType(WebApplicationType.NONE);
		// Only the profile flag is passed to run, so the major profile is always active and the
		// args of main are not forwarded.
		// The LifecycleService beans start through the same ServiceManager as EPServer's; closing the
		// context (SIGTERM) stops them in reverse order.
		new ServiceManager(app.run("--spring.profiles.active=major")).startServices();
	}

}
