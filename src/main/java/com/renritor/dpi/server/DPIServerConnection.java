/*
 * Holds one real JDBC connection opened by DPICloudProxyServer, plus its driver, URL and
 * properties so the driver can describe its properties later. openSession wraps the connection in
 * a dynamic JDBCSession proxy. That proxy answers a few session methods itself and forwards Object
 * methods and every other call to a java.sql method with the same name and parameters. Results
 * that do not fit the declared return interface are wrapped in another forwarding proxy, so
 * chained calls keep working. close runs the base close first and closes the JDBC connection even
 * if that throws.
 */
package com.renritor.dpi.server;

import com.renritor.jdbc.upd.protocol.UPDConnection;
import com.renritor.model.upd.impl.UPDObjectManager;
import com.renritor.model.upd.impl.UPDServerConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;

public class DPIServerConnection extends UPDServerConnection {

    /**
     * Maps a non-java.sql method to its java.sql counterpart. Only successful lookups are stored,
     * so an unresolvable method is searched again on every call.
     */
    private static final ConcurrentHashMap<Method, Method> JDBC_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * A sentinel distinct from null, because null is a real override result; for example, close
     * returns null to do nothing.
     */
    private static final Object UNHANDLED = new Object();

    private final Driver driver;
    private final String sourceUrl;
    private final Properties connectionProperties;
    private final Connection connection;

    public DPIServerConnection(UPDObjectManager objectManager, Driver driver, String sourceUrl, Properties connectionProperties, Connection connection) {
        super(objectManager);
        this.driver = driver;
        this.sourceUrl = sourceUrl;
        this.connectionProperties = connectionProperties;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public DriverPropertyInfo[] getDriverPropertyInfo() throws SQLException {
        return driver.getPropertyInfo(sourceUrl, connectionProperties);
    }

    public JDBCSession openSession(DBCExecutionPurpose purpose, String task) {
        return (JDBCSession) newProxy(JDBCSession.class, connection, method -> switch (method.getName()) {
            case "getOriginal" -> connection;
            case "getPurpose" -> purpose;
            case "getTaskTitle" -> task;
            // Closing the session does not close the JDBC connection, which stays open until this
            // object's close.
            case "close" -> null;
            case "isConnected" -> {
                try {
                    // A failure of isClosed is reported as disconnected rather than thrown.
                    yield !connection.isClosed();
                } catch (SQLException e) {
                    yield false;
                }
            }
            default -> UNHANDLED;
        });
    }

    @Override
    public UPDConnection createProtocolObject() {
        return new UPDConnection(getObjectId());
    }

    @Override
    public void close() throws SQLException {
        try {
            super.close();
        } finally {
            connection.close();
        }
    }

    @FunctionalInterface
    private interface MethodOverride {
        Object apply(Method method);
    }

    private static Object newProxy(Class<?> iface, Object delegate, MethodOverride override) {
        return Proxy.newProxyInstance(
            iface.getClassLoader(),
            new Class[]{iface},
            (proxy, method, args) -> {
                // equals, hashCode and toString go straight to the delegate and never reach the
                // override.
                if (method.getDeclaringClass() == Object.class) {
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        // The target's own exception is rethrown, so callers see the SQLException
                        // and not the reflection wrapper.
                        throw e.getTargetException();
                    }
                }
                if (override != null) {
                    Object overrideResult = override.apply(method);
                    if (overrideResult != UNHANDLED) {
                        return overrideResult;
                    }
                }
                return invokeOnDelegate(delegate, method, args);
            });
    }

    private static Object invokeOnDelegate(Object delegate, Method method, Object[] args) throws Throwable {
        Method target = resolveJdbcMethod(method);
        // A session method with no java.sql counterpart fails on every call, not just when it is
        // first resolved.
        if (target == null) {
            throw new UnsupportedOperationException("DPI session does not support: " + method);
        }
        Object result;
        try {
            result = target.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        Class<?> declaredReturn = method.getReturnType();
        // Example: a method declared to return a non-java.sql interface may get back a plain
        // driver object. That object is wrapped in a proxy of the declared interface, which
        // forwards to it by the same rules. Primitives, nulls and results that already fit are
        // returned unchanged.
        if (result != null && !declaredReturn.isPrimitive() && !declaredReturn.isInstance(result)) {
            if (declaredReturn.isInterface()) {
                return newProxy(declaredReturn, result, null);
            }
        }
        return result;
    }

    private static Method resolveJdbcMethod(Method method) {
        // Methods already declared on a java.sql type are invoked on the delegate as they are.
        if (isJavaSql(method.getDeclaringClass())) {
            return method;
        }
        Method cached = JDBC_METHOD_CACHE.get(method);
        if (cached != null) {
            return cached;
        }
        Method found = findJavaSqlAncestor(method);
        if (found != null) {
            JDBC_METHOD_CACHE.put(method, found);
        }
        return found;
    }

    /**
     * Breadth-first search over superinterfaces, where the first java.sql interface declaring the
     * same name and parameter types wins. java.sql interfaces are queued as well, so their own
     * ancestors are searched too.
     */
    private static Method findJavaSqlAncestor(Method method) {
        Deque<Class<?>> queue = new ArrayDeque<>();
        queue.add(method.getDeclaringClass());
        while (!queue.isEmpty()) {
            Class<?> cls = queue.poll();
            for (Class<?> iface : cls.getInterfaces()) {
                if (isJavaSql(iface)) {
                    try {
                        return iface.getMethod(method.getName(), method.getParameterTypes());
                    } catch (NoSuchMethodException ignored) {
                        // try other java.sql interfaces
                    }
                }
                queue.add(iface);
            }
        }
        return null;
    }

    private static boolean isJavaSql(Class<?> cls) {
        // The prefix test matches only java.sql, so javax.sql types never count.
        return cls.getName().startsWith("java.sql.");
    }

}
