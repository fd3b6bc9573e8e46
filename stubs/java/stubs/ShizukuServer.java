package stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Stand-in for the Shizuku server (stubs/, for runs without a device): the binder the Shizuku API
 * is handed. It answers what the API calls on the app's path: attachApplication, the version,
 * uid and permission calls, and the user-service calls. A user service is created in this process
 * from the class its component names (the project's UserService) and its binder is handed to the
 * connection, so commands run through the real UserService. The app's permission counts as
 * granted, as after the user allowed it. Switch it on with {@link #install()}.
 */
public class ShizukuServer extends IShizukuService.Stub {
    // The uid and SELinux context of a Shizuku server started through adb.
    private static final int SHELL_UID = 2000;
    private static final String SHELL_CONTEXT = "u:r:shell:s0";

    private IShizukuApplication application;
    private final Map<String, IBinder> services = new HashMap<>();
    private final Map<String, Set<IShizukuServiceConnection>> connections = new HashMap<>();

    /**
     * Hands a new server to the Shizuku API as the binder for com.jalvalin.graybox. The binder
     * listeners run once it has attached the app.
     */
    public static ShizukuServer install() {
        ShizukuServer server = new ShizukuServer();
        Shizuku.onBinderReceived(server, "com.jalvalin.graybox");
        return server;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, SHELL_CONTEXT);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, true);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        return SHELL_UID;
    }

    @Override
    public String getSELinuxContext() {
        return SHELL_CONTEXT;
    }

    @Override
    public boolean checkSelfPermission() {
        return true;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    /**
     * Answers allowed at once, as the user tapping Allow.
     */
    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        Bundle result = new Bundle();
        result.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        application.dispatchRequestPermissionResult(requestCode, result);
    }

    /**
     * Creates the service on first use (keyed by tag, else class name, as the API keys it) and
     * hands its binder to the connection.
     */
    @Override
    public synchronized int addUserService(IShizukuServiceConnection conn, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        String key = options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG, component.getClassName());
        IBinder service = services.get(key);
        if (service == null) {
            try {
                service = (IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + component.getClassName(), e);
            }
            services.put(key, service);
        }
        connections.computeIfAbsent(key, k -> new HashSet<>()).add(conn);
        conn.connected(service);
        return 0;
    }

    /**
     * With remove set, the service is dropped and its connections are told it died, as when its
     * process ends. Its destroy is not called: UserService.destroy would end this JVM. Without
     * remove, only the connection is dropped.
     */
    @Override
    public synchronized int removeUserService(IShizukuServiceConnection conn, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        String key = options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG, component.getClassName());
        if (options.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_REMOVE)) {
            services.remove(key);
            Set<IShizukuServiceConnection> dead = connections.remove(key);
            if (dead != null) {
                for (IShizukuServiceConnection c : dead) {
                    c.died();
                }
            }
        } else if (connections.containsKey(key)) {
            connections.get(key).remove(conn);
        }
        return 0;
    }

    // Not called on the app's path.

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
