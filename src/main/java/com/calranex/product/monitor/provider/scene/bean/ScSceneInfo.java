/*
 * Serializable holder for one scene and the diagrams linked to it. Each field is read and written
 * only through plain getters and setters with no checks, so either part may be null. The nested
 * Scene class carries the scene's numeric id and its name in the same way.
 */
package com.calranex.product.monitor.provider.scene.bean;

import com.calranex.product.monitor.comm.model.scene.ScSceneDiagram;

import java.io.Serializable;
import java.util.List;

/**
 * 场景信息, as answered by /eventAdapter/scene/querySceneInfoListByEvent:
 * {"scene":{"id":1,"sceneName":"..."},"sceneDiagrams":[{"diagramId":"10"}]}.
 */
public class ScSceneInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Scene scene;

	/**
	 * The getter returns the very list the setter stored, so changes a caller makes to it show
	 * through this object; null and empty both mean no diagrams were given.
	 */
	private List<ScSceneDiagram> sceneDiagrams;

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public List<ScSceneDiagram> getSceneDiagrams() {
		return sceneDiagrams;
	}

	public void setSceneDiagrams(List<ScSceneDiagram> sceneDiagrams) {
		this.sceneDiagrams = sceneDiagrams;
	}

	/**
	 * 场景
	 */
	public static class Scene implements Serializable {

		private static final long serialVersionUID = 1L;

		private Long id;

		private String sceneName;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getSceneName() {
			return sceneName;
		}

		public void setSceneName(String sceneName) {
			this.sceneName = sceneName;
		}
	}
}
