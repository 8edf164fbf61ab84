/*
 * Opens a RabbitMQ connection for a connectivity check using caller-supplied host, credentials and
 * a single timeout; the caller owns the returned connection and must close it.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * RabbitMQ 连接（管理中心连通性检测）
 */
public class MQUtils {

    /**
     * @param timeout 连接超时（毫秒）
     */
    public static Connection getConnection(String host, int port, String virtualHost, String user, String password,
            int timeout) throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        // An empty virtual host leaves the factory default in place.
        if (StringUtils.isNotEmpty(virtualHost)) {
            factory.setVirtualHost(virtualHost);
        }
        factory.setUsername(user);
        factory.setPassword(password);
        // The same millisecond value limits both the TCP connect and the AMQP handshake.
        factory.setConnectionTimeout(timeout);
        factory.setHandshakeTimeout(timeout);
        // With recovery off, a dropped connection stays closed instead of being reopened in the
        // background.
        factory.setAutomaticRecoveryEnabled(false);
        return factory.newConnection();
    }
}
