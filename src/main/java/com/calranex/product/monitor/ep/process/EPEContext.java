/*
 * Spring singleton that copies injected system and timer properties into an insertion-ordered
 * name-to-object map, which other code reads, extends and prunes by name. init must run first:
 * until it builds the map, every other method hits a null map. Property values are bound as raw
 * strings under fixed keys.
 */
package com.calranex.product.monitor.ep.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service(EPEContext.SERVICE_NAME)
public class EPEContext implements Serializable {
	private static final long serialVersionUID = 6585364450748057285L;

	public static final String SERVICE_NAME = "EPEContext";

	@Value("${system.region}")
	private String systemRegion;

	@Value("${system.serverName}")
	private String serverName;

	@Value("${system.datetimeFormat}")
	private String datetimeFormat;

	@Value("${system.dateFormat}")
	private String dateFormat;

	@Value("${timer.autoCloseInterval}")
	private String autoCloseInterval;

	@Value("${timer.maintainCheckInterval}")
	private String maintainCheckInterval;

	@Value("${timer.autoUpgradeInterval}")
	private String autoUpgradeInterval;

	@Value("${timer.stormCheckTime}")
	private String stormCheckTime;
	
	@Value("${timer.autoSyncMmdbDataInterval}")
	private String autoSyncMmdbDataInterval;
	@Value("${timer.autoCountIncident}")
	private String autoCountIncident;
	@Value("${timer.autoSyncUserInterval}")
	private String autoSyncUserInterval;
	
	@Value("${timer.autoSyncEccInterval}")
	private String autoSyncEccInterval;
	


	// Service Container
	private Map<String, Object> context;

	@Autowired
	public void init() {
		context = new LinkedHashMap<String, Object>();
		// System context
		bind("Engine.Group.Name", systemRegion);
		bind("Engine.Instance.Name", serverName);
		bind("datetimeFormat", datetimeFormat);
		bind("dateFormat", dateFormat);
		bind("autoCloseInterval", autoCloseInterval);
		bind("maintainCheckInterval", maintainCheckInterval);
		bind("autoUpgradeInterval", autoUpgradeInterval);
		bind("stormCheckTime", stormCheckTime);
		bind("autoSyncMmdbDataInterval", autoSyncMmdbDataInterval);
		bind("autoCountIncident", autoCountIncident);
		bind("autoSyncUserInterval", autoSyncUserInterval);
		bind("autoSyncEccInterval", autoSyncEccInterval);
	}

	public Object lookup(String name) {
		 
		// Null both for an unbound name and for a name bound to null.
		return this.context.get(name);
	}

	// Matches keys containing the given text anywhere, not only at the start
	public Object[] lookupWithPrefix(String prefix) {
		List tmp = new ArrayList(16);
		Set entries = this.context.entrySet();
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// Example: prefix "Sync" yields the autoSyncMmdbDataInterval, autoSyncUserInterval and
			// autoSyncEccInterval values, in that bind order.
			if (entry.getKey().toString().indexOf(prefix) != -1) {
				tmp.add(entry.getValue());
			}
		}
		return tmp.toArray();
	}

	public void bind(String name, Object obj) {
		 
		// Replaces any value under the same name, keeping that key's original position in
		// iteration order.
		this.context.put(name, obj);
	}

	public void unbind(String name) {
		// Removing a missing name is a silent no-op.
		if (!this.context.containsKey(name)) {
			return;
		}
		this.context.remove(name);
	}
}
