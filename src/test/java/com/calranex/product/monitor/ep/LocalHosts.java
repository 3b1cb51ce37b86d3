package com.calranex.product.monitor.ep;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

import java.io.File;

import org.apache.activemq.broker.BrokerService;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

import standin.StandInHttpServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The hosts the program needs on loopback, started in one JVM: an Elasticsearch 7.10.2 node (http 9201),
 * an ActiveMQ 5 broker (tcp 61616), an SMTP server (3025) and the stand-in HTTP server of stubs/ (18080).
 * MariaDB runs as its own service (bin/start-db.sh). The Elasticsearch node starts empty each time.
 * Tests start them once through {@link #start()}; the README's start runs {@link #main(String[])}.
 */
public final class LocalHosts {
	public static GreenMail mail;
	private static BrokerService broker;
	private static ElasticsearchClusterRunner es;

	private LocalHosts() {
	}

	public static synchronized void start() throws Exception {
		if (broker != null) {
			return;
		}
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61616");
		broker.start();
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		StandInHttpServer.start(18080, new File("stubs/standin-data.json"));
		File esHome = new File("target/es-node");
		org.apache.commons.io.FileUtils.deleteDirectory(esHome);
		es = new ElasticsearchClusterRunner();
		es.onBuild((number, settings) -> settings.put("network.host", "127.0.0.1"))
				.build(newConfigs().numOfNode(1).baseHttpPort(9200).clusterName("monitor-ep")
						.basePath(esHome.getAbsolutePath()));
		es.ensureYellow();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Hosts up: Elasticsearch http://127.0.0.1:9201, ActiveMQ tcp://127.0.0.1:61616, SMTP 127.0.0.1:3025, stand-in HTTP http://127.0.0.1:18080");
		Thread.currentThread().join();
	}
}
