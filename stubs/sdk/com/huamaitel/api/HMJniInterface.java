/*
 * Plain stand-in for the Huamai video SDK's com.huamaitel.api.HMJniInterface, written for this
 * project. There is no video platform: a server connection needs a user and a password; each
 * connection's device tree is a root node with a few cameras (node type 1, one channel each).
 * Handles (servers, trees, nodes, device logins, videos) are numbers handed out by this instance.
 * The GL calls draw nothing.
 */
package com.huamaitel.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HMJniInterface {

	/** 节点类型：设备（摄像头） */
	private static final int NODE_DEVICE = 1;
	/** 节点类型：根 */
	private static final int NODE_ROOT = 0;
	private static final String[] CAMERAS = { "大一班", "中一班", "小一班", "操场" };

	private static class Node {
		int type;
		String name;
		int parent;
		int tree;
		List<Integer> children = new ArrayList<Integer>();
	}

	private int nextHandle = 1;
	/** serverId -> 登录用户 */
	private final Map<Integer, String> servers = new HashMap<Integer, String>();
	/** serverId -> 是否已取得设备列表 */
	private final Map<Integer, Boolean> deviceLists = new HashMap<Integer, Boolean>();
	/** treeId -> 根节点 */
	private final Map<Integer, Integer> trees = new HashMap<Integer, Integer>();
	/** treeId -> serverId */
	private final Map<Integer, Integer> treeServers = new HashMap<Integer, Integer>();
	private final Map<Integer, Node> nodes = new HashMap<Integer, Node>();
	/** 设备登录句柄 -> 设备节点 */
	private final Map<Integer, Integer> logins = new HashMap<Integer, Integer>();
	/** 视频句柄 -> 设备登录句柄 */
	private final Map<Integer, Integer> videos = new HashMap<Integer, Integer>();

	public synchronized int init() {
		return 0;
	}

	public synchronized int uninit() {
		servers.clear();
		deviceLists.clear();
		trees.clear();
		treeServers.clear();
		nodes.clear();
		logins.clear();
		videos.clear();
		return 0;
	}

	/**
	 * 连接平台服务器.
	 * @return 服务器ID，失败返回-1，原因写入error
	 */
	public synchronized int connectServer(HMDefines.LoginServerInfo info, StringBuilder error) {
		if (info == null || isEmpty(info.user) || isEmpty(info.password)) {
			error.append("用户名或密码为空");
			return -1;
		}
		int serverId = nextHandle++;
		servers.put(serverId, info.user);
		return serverId;
	}

	public synchronized int disconnectServer(int serverId) {
		if (servers.remove(serverId) == null) {
			return -1;
		}
		deviceLists.remove(serverId);
		return 0;
	}

	/** @return 0成功 */
	public synchronized int getDeviceList(int serverId) {
		if (!servers.containsKey(serverId)) {
			return -1;
		}
		deviceLists.put(serverId, true);
		return 0;
	}

	public synchronized HMDefines.UserInfo getUserInfo(int serverId) {
		if (!servers.containsKey(serverId)) {
			return null;
		}
		HMDefines.UserInfo userInfo = new HMDefines.UserInfo();
		// Always 0 here, for any server; the real SDK takes this from the platform account.
		userInfo.useTransferService = 0;
		return userInfo;
	}

	/** @return 0成功 */
	public synchronized int getTransferInfo(int serverId) {
		return servers.containsKey(serverId) ? 0 : -1;
	}

	/** 取设备树（须先取得设备列表）. @return 树ID，失败返回0 */
	public synchronized int getTree(int serverId) {
		if (!servers.containsKey(serverId) || !deviceLists.containsKey(serverId)) {
			return 0;
		}
		int treeId = nextHandle++;
		int rootId = addNode(treeId, 0, NODE_ROOT, servers.get(serverId));
		// Every server and user gets the same four cameras, as there is no platform to ask.
		for (String camera : CAMERAS) {
			addNode(treeId, rootId, NODE_DEVICE, camera);
		}
		trees.put(treeId, rootId);
		treeServers.put(treeId, serverId);
		return treeId;
	}

	public synchronized void releaseTree(int treeId) {
		if (trees.remove(treeId) == null) {
			return;
		}
		treeServers.remove(treeId);
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, Node> e : nodes.entrySet()) {
			if (e.getValue().tree == treeId) {
				ids.add(e.getKey());
			}
		}
		for (Integer id : ids) {
			nodes.remove(id);
		}
	}

	/** @return 根节点，树不存在返回0 */
	public synchronized int getRoot(int treeId) {
		Integer rootId = trees.get(treeId);
		return rootId == null ? 0 : rootId;
	}

	public synchronized int getChildrenCount(int nodeId) {
		Node node = nodes.get(nodeId);
		return node == null ? 0 : node.children.size();
	}

	public synchronized int getChildAt(int nodeId, int index) {
		Node node = nodes.get(nodeId);
		if (node == null || index < 0 || index >= node.children.size()) {
			return 0;
		}
		return node.children.get(index);
	}

	/** @return 节点类型，1为设备；节点不存在返回-1 */
	public synchronized int getNodeType(int nodeId) {
		Node node = nodes.get(nodeId);
		return node == null ? -1 : node.type;
	}

	public synchronized String getNodeName(int nodeId) {
		Node node = nodes.get(nodeId);
		return node == null ? "" : node.name;
	}

	public synchronized int getParentId(int nodeId) {
		Node node = nodes.get(nodeId);
		return node == null ? 0 : node.parent;
	}

	/** 通道节点的信息；本树没有通道节点，设备节点按其唯一通道0回答 */
	public synchronized HMDefines.ChannelInfo getChannelInfo(int nodeId) {
		if (!nodes.containsKey(nodeId)) {
			return null;
		}
		HMDefines.ChannelInfo info = new HMDefines.ChannelInfo();
		info.index = 0;
		return info;
	}

	/**
	 * 登录设备节点（经其设备树所属的服务器）.
	 * @return 设备登录句柄，失败返回0，原因写入error
	 */
	public synchronized int login(int nodeId, StringBuilder error) {
		Node node = nodes.get(nodeId);
		if (node == null || node.type != NODE_DEVICE) {
			error.append("设备不存在");
			return 0;
		}
		if (!servers.containsKey(treeServers.get(node.tree))) {
			error.append("服务器未连接");
			return 0;
		}
		// No device connection is made; the handle only records which node was logged in.
		int userId = nextHandle++;
		logins.put(userId, nodeId);
		return userId;
	}

	public synchronized HMDefines.DeviceInfo getDeviceInfo(int userId) {
		Integer nodeId = logins.get(userId);
		Node node = nodeId == null ? null : nodes.get(nodeId);
		if (node == null) {
			return null;
		}
		HMDefines.DeviceInfo info = new HMDefines.DeviceInfo();
		info.name = node.name;
		info.channelCount = 1;
		return info;
	}

	/**
	 * 打开实时视频.
	 * @return 视频句柄，失败返回0，原因写入error
	 */
	public synchronized int startRealPlay(int userId, int channel, int videoStream, StringBuilder error) {
		Integer nodeId = logins.get(userId);
		if (nodeId == null || !nodes.containsKey(nodeId)) {
			error.append("设备未登录");
			return 0;
		}
		if (channel != 0) {
			error.append("通道不存在");
			return 0;
		}
		// Only a handle is issued, and videoStream is ignored; unlike the real SDK, no stream is
		// opened or decoded.
		int videoHandle = nextHandle++;
		videos.put(videoHandle, userId);
		return videoHandle;
	}

	public synchronized int stopRealPlay(int videoHandle) {
		return videos.remove(videoHandle) == null ? -1 : 0;
	}

	public synchronized int logout(int userId) {
		if (logins.remove(userId) == null) {
			return -1;
		}
		List<Integer> handles = new ArrayList<Integer>();
		for (Map.Entry<Integer, Integer> e : videos.entrySet()) {
			if (e.getValue() == userId) {
				handles.add(e.getKey());
			}
		}
		for (Integer handle : handles) {
			videos.remove(handle);
		}
		return 0;
	}

	public void gLInit() {
	}

	public void gLResize(int width, int height) {
	}

	public void gLRender() {
	}

	private int addNode(int treeId, int parent, int type, String name) {
		Node node = new Node();
		node.tree = treeId;
		node.parent = parent;
		node.type = type;
		node.name = name;
		int nodeId = nextHandle++;
		nodes.put(nodeId, node);
		if (parent != 0) {
			nodes.get(parent).children.add(nodeId);
		}
		return nodeId;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
