/*
 * Runs shell commands through a Shizuku user service in a separate process. initShellService must
 * come first: it builds the service arguments once, registers Shizuku binder listeners, and binds
 * IUserService when the Shizuku binder answers. The connection callback then stores mIUserService
 * and reports through the bind and shell listeners. Both exec methods forward to that interface
 * and return null until it is connected, or after it is lost. releaseManager removes the
 * registration and clears the state, so a later initShellService starts over.
 */
package com.jalvalin.graybox.safe;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalvalin.graybox.IUserService;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.LogMgr;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.PkgID;

import rikka.shizuku.Shizuku;

public class ShizukuManager extends ShellCommandManager {
    private static final String TAG = ShizukuManager.class.getSimpleName();
    /**
     * Set only after both binder listeners are registered, so a failed registration is retried on
     * the next initShellService call.
     */
    private boolean mShellInit;
    private OnServiceBindListener onServiceBindListener;
    /**
     * Binding here covers the Shizuku binder arriving after initShellService ran; a bind that
     * throws is reported as a failed shell start.
     */
    private Shizuku.OnBinderReceivedListener onBinderReceivedListener = new Shizuku.OnBinderReceivedListener() {
        @Override
        public void onBinderReceived() {
            LogMgr.i("onBinderReceived");
            Dbg.print(TAG, "shizuku服务启动");
            try {
                Shizuku.bindUserService(mUserServiceArgs, mServiceConnection);
                Dbg.print(TAG, "正在绑定用户服务");
            } catch (Exception e) {
                e.printStackTrace();
                if (onShellServiceListener != null) {
                    onShellServiceListener.onShellInitialize(ShizukuManager.this, false);
                }
            }
        }
    };
    private Shizuku.OnBinderDeadListener onBinderDeadListener = new Shizuku.OnBinderDeadListener() {
        @Override
        public void onBinderDead() {
            LogMgr.i("onBinderDead");
            // With the service cleared, exec returns null until a new connection arrives.
            mIUserService = null;
            Dbg.print(TAG, "shizuku服务停止");
        }
    };
    private IUserService mIUserService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // A null binder or one that does not answer a ping is reported as a failed shell
            // start, and mIUserService is left as it was.
            if (binder != null && binder.pingBinder()) {
                mIUserService = IUserService.Stub.asInterface(binder);
                LogMgr.i("onServiceConnected");

                Dbg.print(TAG, "绑定服务启动");
                if (onServiceBindListener != null) {
                    onServiceBindListener.onBindChanged(ShizukuManager.this, true);
                }
                if (onShellServiceListener != null) {
                    onShellServiceListener.onShellInitialize(ShizukuManager.this, true);
                }
            } else {
                if (onShellServiceListener != null) {
                    onShellServiceListener.onShellInitialize(ShizukuManager.this, false);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIUserService = null;
            LogMgr.i("onServiceDisconnected");

            Dbg.print(TAG, "绑定服务断开");
            if (onServiceBindListener != null) {
                onServiceBindListener.onBindChanged(ShizukuManager.this, false);
            }
        }
    };
    private Shizuku.UserServiceArgs mUserServiceArgs;//用ServiceArgs来封装Service的基本启动信息

    public ShizukuManager(Context context) {
        super(context);
    }

    @Override
    public void initManager(Context context) {
        super.initManager(context);
    }

    @Override
    public void releaseManager() {
        super.releaseManager();
        try {
            // The listeners are removed before unbinding, so a binder event no longer triggers a
            // bind; on any failure the state below is still reset.
            Shizuku.removeBinderReceivedListener(onBinderReceivedListener);
            Shizuku.removeBinderDeadListener(onBinderDeadListener);
            Shizuku.unbindUserService(mUserServiceArgs, mServiceConnection, true);
            Dbg.print(TAG, "解除shizuku服务成功");
        } catch (Throwable e) {
            e.printStackTrace();
            Dbg.error(TAG, "解除shizuku服务失败", e.toString());
        }
        mIUserService = null;
        mShellInit = false;
    }

    @Override
    public void initShellService(Context context) {
        if (!mShellInit) {
            // The user service is this app's own UserService class, started without daemon mode,
            // in a process whose name suffix is built from this app's package id.
            mUserServiceArgs = new Shizuku.UserServiceArgs(new ComponentName(PkgID.getMe(), UserService.class.getName()))
                    .daemon(false)
                    .processNameSuffix(PkgID.getMe() + ".shizuku.service")
                    .debuggable(MainApp.isDebug())
                    .version(1);
            try {
                Shizuku.addBinderReceivedListenerSticky(onBinderReceivedListener);
                Shizuku.addBinderDeadListener(onBinderDeadListener);
                mShellInit = true;
            } catch (Throwable e) {
                e.printStackTrace();
                Dbg.error(TAG, "初始化shizuku服务失败", e.toString());
            }
        }
        // 启动服务
        try {
            // An already bound service is reported ready at once, while a fresh bind reports later
            // through mServiceConnection. A Shizuku binder that does not answer, or any exception,
            // is reported as failure.
            if (isPingBinder()) {
                if (mIUserService == null) {
                    Shizuku.bindUserService(mUserServiceArgs, mServiceConnection);
                    Dbg.print(TAG, "初始化shizuku服务成功");
                } else {
                    Dbg.print(TAG, "已经绑定");
                    if (onShellServiceListener != null) {
                        onShellServiceListener.onShellInitialize(this, true);
                    }
                }
            } else {
                Dbg.print(TAG, "PingBinder=false");
                if (onShellServiceListener != null) {
                    onShellServiceListener.onShellInitialize(this, false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (onShellServiceListener != null) {
                onShellServiceListener.onShellInitialize(this, false);
            }
        }
    }

    /**
     * 调用远程Shell工具执行命令
     * @param command 命令字符串
     * @return 命令返回的字符串，未绑定服务或出错时为 null
     */
    @Override
    public String exec(String command) {
        Dbg.print(TAG, "exec", command);
        // The field is copied to a local first, because a binder-dead or disconnect callback may
        // null it between the check and the call.
        IUserService service = mIUserService;
        if (service == null) {
            return null;
        }
        try {
            return service.exec(command);
        } catch (Throwable e) {
            Dbg.error("exec", e.toString());
            return null;
        }
    }

    /**
     * Runs the arguments as a process directly from this app, not through the user service; true
     * only when it exits with code 0.
     */
    private boolean execMulti(String... cmds) {
        if (cmds == null || cmds.length == 0) {
            return false;
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmds);
            int value = process.waitFor();
            return value == 0;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * 检测服务是否运行
     * @return 是否运行
     */
    public static boolean isPingBinder() {
        // Any throwable from the ping becomes false.
        try {
            return Shizuku.pingBinder();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 检测服务是否运行：
     * 1. 是否安装
     * 2. 是否启用
     * 3. 是否获得授权
     * 4. 服务是否运行
     * @return bool：是否运行
     */
    public static boolean isServerRunning() {
        // The binder is pinged only when Shizuku is installed, fully enabled and this app holds
        // its permission.
        if (GrayBoxManager.isShizukuInstalled() &&
                GrayBoxManager.isPackageFullEnabled(PkgID.SHIZUKU) &&
                GrayBoxManager.hasShizukuPermission()) {
            return isPingBinder();
        }
        return false;
    }

    /**
     * 请求Shizuku权限
     * @param requestCode 请求码
     * @return bool:请求是否成功发出
     */
    public static boolean requestPermission(int requestCode) {
        // True only means the request call did not throw, not that permission was granted.
        try {
            Shizuku.requestPermission(requestCode);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public String exec(String command, String dir) {
        Dbg.print(TAG, "exec", command);
        IUserService service = mIUserService;
        if (service == null) {
            return null;
        }
        try {
            // Runs in the given directory through the service's execDir, with the same
            // null-on-failure rule as exec.
            return service.execDir(command, dir);
        } catch (Throwable e) {
            Dbg.error("exec", e.toString());
            return null;
        }
    }

    public void setOnServiceBindListener(OnServiceBindListener onServiceBindListener) {
        this.onServiceBindListener = onServiceBindListener;
    }

    public interface OnServiceBindListener {
        void onBindChanged(ShizukuManager manager, boolean success);
    }

}
