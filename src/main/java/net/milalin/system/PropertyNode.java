/*
 * Fixed pair of a configuration DOM node and its key path, both set once by the constructor
 * without checks and returned unchanged.
 */
package net.milalin.system;

import org.w3c.dom.Node;

/**
 * 配置节点：XML配置中的一个DOM节点及其键路径（如 milalin.object.<name>），
 * 用于在该节点下做相对查找。
 */
public class PropertyNode {
	private Node node;
	private String keypath;

	public PropertyNode(Node node, String keypath) {
		this.node = node;
		this.keypath = keypath;
	}

	/**
	 * 获取DOM节点
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * 获取节点的键路径，以SEP分隔，如 milalin.object.User
	 */
	public String getKeypath() {
		return keypath;
	}
}
