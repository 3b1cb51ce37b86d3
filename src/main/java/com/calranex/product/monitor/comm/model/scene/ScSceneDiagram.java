package com.calranex.product.monitor.comm.model.scene;

import java.io.Serializable;

/**
 * 场景拓扑图: the id of a topology diagram shown in a scene ("-1" for none).
 */
public class ScSceneDiagram implements Serializable {

	private static final long serialVersionUID = 1L;

	private String diagramId;

	public String getDiagramId() {
		return diagramId;
	}

	public void setDiagramId(String diagramId) {
		this.diagramId = diagramId;
	}
}
