/*
 * Reads, writes and deletes ZooKeeper nodes through the Curator client that ZKFactory returns for
 * a connection string. Each method first rejects an empty zkUrl or key and then works on the node
 * at key. Every exception is caught and rethrown as a KDException carrying
 * LoginErrorCode.loginBizException and the original message. That includes the KDException from
 * the argument check.
 */
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZKUtils,封装了ZK操作的公共方法
 */
public class ZKUtils {
    private static final String         ERROR   = "error";
    private static final String         ZK_UTILS_0   = "ZKUtils_0";
    private static final String         BOS_LOGIN   = "bos-login";
    private static final String         UTF_8   = "UTF-8";
    private static Logger logger = LoggerFactory.getLogger(ZKUtils.class);

    /**
     * 设置zk节点数据
     * @param zkUrl  zkUrl 格式如下 ： 127.0.0.1:6375,127.0.0.1:6376, 如果是多个节点，用逗号分开，不要有空格
     * @param key 节点路径
     * @param value 节点存的数据
     */
    public static void setZkData(String zkUrl, String key, String value) {
        try {
            if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
                throw new KDException(new ErrorCode(ERROR, ResManager.loadKDString("zkUrl和key不允许为空。", ZK_UTILS_0,BOS_LOGIN)));
            }
            CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
            // A missing node is created as PERSISTENT, together with any missing parent
            // containers; an existing node is overwritten. A null value is stored as null data,
            // anything else as its UTF-8 bytes.
            if (zkClient.checkExists().forPath(key) == null) {
                zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(key, value==null ? null : value.getBytes(UTF_8));
            } else {
                zkClient.setData().forPath(key, value==null ? null : value.getBytes(UTF_8));
            }
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
        }
    }

    /**
     * 获取zk指定key数据
     * @param zkUrl  zkUrl 格式如下 ： 127.0.0.1:6375,127.0.0.1:6376, 如果是多个节点，用逗号分开，不要有空格
     * @param key 节点路径
     * @return 节点存的数据
     */
    public static String getZkData(String zkUrl, String key) {
        try {
            if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
                throw new KDException(new ErrorCode(ERROR, ResManager.loadKDString("zkUrl和key不允许为空。", ZK_UTILS_0,BOS_LOGIN)), ResManager.loadKDString("zkUrl和key不允许为空。", ZK_UTILS_0,BOS_LOGIN));
            }
            CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
            // The node data is decoded as UTF-8, the charset setZkData writes with. A missing node
            // ends in the wrapped KDException.
            byte[] bytes = zkClient.getData().forPath(key);
            return new String(bytes,UTF_8);
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
        }
    }

    /**
     * 删除zk指定key节点及其子节点
     * @param zkUrl  zkUrl 格式如下 ： 127.0.0.1:6375,127.0.0.1:6376, 如果是多个节点，用逗号分开，不要有空格
     * @param key 节点路径
     */
    public static void deleteZkKey(String zkUrl,String key){
        try {
            if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
                throw new KDException(new ErrorCode(ERROR, ResManager.loadKDString("zkUrl和key不允许为空。", ZK_UTILS_0,BOS_LOGIN)), ResManager.loadKDString("zkUrl和key不允许为空。", ZK_UTILS_0,BOS_LOGIN));
            }
            CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
            // Removes the node and, recursively, all of its children; a missing node also ends in
            // the wrapped KDException.
            zkClient.delete().deletingChildrenIfNeeded().forPath(key);
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
        }
    }

}
