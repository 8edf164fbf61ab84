// Stand-in for the host platform: ZooKeeper clients over an in-memory node tree (one tree per ensemble URL).
package kd.bos.zk;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * getZKClient returns a CuratorFramework whose builders the module uses (checkExists, create with
 * creatingParentContainersIfNeeded/withMode, setData, getData, delete with deletingChildrenIfNeeded, each ending in
 * forPath) working on the tree kept for that URL; errors are the ones ZooKeeper gives (NoNode, NodeExists, NotEmpty).
 * Other Curator calls throw UnsupportedOperationException. Ephemeral nodes live as long as the process.
 */
public class ZKFactory {

    private static final Map<String, Map<String, byte[]>> TREES = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String url) {
        Map<String, byte[]> tree = TREES.computeIfAbsent(hosts(url), k -> new ConcurrentSkipListMap<>());
        return (CuratorFramework) builder(CuratorFramework.class, tree, null, false);
    }

    /** The chroot of the URL ("host:2181/mc" gives "/mc/", "host:2181" gives "/"). */
    public static String getZkRootPath(String url) {
        String rest = strip(url);
        int slash = rest.indexOf('/');
        String path = slash < 0 ? "" : rest.substring(slash);
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf('?'));
        }
        return path.endsWith("/") ? (path.startsWith("/") ? path : "/" + path) : path + "/";
    }

    private static String strip(String url) {
        String u = url == null ? "" : url.trim();
        return u.contains("://") ? u.substring(u.indexOf("://") + 3) : u;
    }

    private static String hosts(String url) {
        String rest = strip(url);
        return rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
    }

    /** op: the builder chosen on the client (checkExists, create, ...); recursive: parents / children as needed. */
    private static Object builder(Class<?> type, Map<String, byte[]> tree, String op, boolean recursive) {
        return Proxy.newProxyInstance(ZKFactory.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        return "toString".equals(name) ? "in-memory zk client" : "equals".equals(name)
                                ? proxy == args[0] : (Object) System.identityHashCode(proxy);
                    }
                    // close does nothing here, so the client keeps working afterwards; a closed
                    // Curator client instead fails its later calls.
                    if ("close".equals(name)) {
                        return null;
                    }
                    if ("forPath".equals(name) && op != null) {
                        return forPath(tree, op, recursive, (String) args[0], args.length > 1 ? (byte[]) args[1] : null);
                    }
                    Class<?> next = method.getReturnType();
                    if (next == Object.class && "withMode".equals(name)) {
                        // generic step (CreateModable<T>.withMode): the next step of create
                        next = ACLBackgroundPathAndBytesable.class;
                    }
                    if (!next.isInterface()) {
                        throw new UnsupportedOperationException(name);
                    }
                    boolean nowRecursive = recursive || name.startsWith("creatingParent") || "deletingChildrenIfNeeded".equals(name);
                    return builder(next, tree, op == null ? name : op, nowRecursive);
                });
    }

    private static Object forPath(Map<String, byte[]> tree, String op, boolean recursive, String path, byte[] data)
            throws KeeperException {
        synchronized (tree) {
            switch (op) {
                case "checkExists":
                    return tree.containsKey(path) ? stat(tree.get(path)) : null;
                case "getData":
                    require(tree, path);
                    return tree.get(path).clone();
                case "setData":
                    require(tree, path);
                    tree.put(path, data == null ? new byte[0] : data.clone());
                    return stat(tree.get(path));
                // create ignores the CreateMode given to withMode. A sequential node keeps the
                // exact path passed in, whereas ZooKeeper appends a ten-digit counter to the name
                // and returns that longer path.
                case "create":
                    if (tree.containsKey(path)) {
                        throw new KeeperException.NodeExistsException(path);
                    }
                    // Paths are not validated. One without a leading slash, or one ending in a
                    // slash, is stored as given, where Curator rejects it with
                    // IllegalArgumentException.
                    String parent = path.substring(0, Math.max(0, path.lastIndexOf('/')));
                    for (String p = parent; !p.isEmpty(); p = p.substring(0, p.lastIndexOf('/'))) {
                        if (!tree.containsKey(p)) {
                            if (!recursive) {
                                throw new KeeperException.NoNodeException(p);
                            }
                            // Missing parents become plain nodes with empty data. Curator's
                            // creatingParentContainersIfNeeded makes container nodes, which the
                            // server may remove once they are empty.
                            tree.put(p, new byte[0]);
                        }
                    }
                    tree.put(path, data == null ? new byte[0] : data.clone());
                    return path;
                case "delete":
                    require(tree, path);
                    boolean children = tree.keySet().stream().anyMatch(k -> k.startsWith(path + "/"));
                    if (children && !recursive) {
                        throw new KeeperException.NotEmptyException(path);
                    }
                    tree.keySet().removeIf(k -> k.equals(path) || k.startsWith(path + "/"));
                    return null;
                default:
                    throw new UnsupportedOperationException(op);
            }
        }
    }

    private static void require(Map<String, byte[]> tree, String path) throws KeeperException {
        if (!tree.containsKey(path)) {
            throw new KeeperException.NoNodeException(path);
        }
    }

    /**
     * Only the data length is filled in, so version, timestamps and child count stay zero. A
     * ZooKeeper Stat carries all of these, and setData there raises the version each time.
     */
    private static Stat stat(byte[] data) {
        Stat stat = new Stat();
        stat.setDataLength(data == null ? 0 : data.length);
        return stat;
    }
}
