/*
 * Holds app-op data not published by the SDK: one opstr/op-code pair, the opstrs of ops backed by
 * runtime permissions, and a table of descriptions keyed by opstr. Both static collections are
 * filled once, during class initialisation. RUNTIME_PERMISSION_OPS is filled first, through
 * reflection over AppOpsManager. mOpSummary is created empty by its initialiser and then filled by
 * the static block, which runs after it because of its textual position. Nothing here needs a
 * Context, so the data can be read as soon as the class loads.
 */
package com.jalvalin.graybox.permission;

import android.app.AppOpsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * App-op data the SDK does not publish. SafeManager merges the OPSTR_ and OP_ fields declared here
 * (paired by name) under AppOpsManager's own, whose values win.
 */
public class AppOpsManagerEx {

    /**
     * The opstr keeps the same suffix as OP_READ_DEVICE_IDENTIFIERS below, since the two are
     * paired by field name; renaming one without the other breaks the pair.
     */
    public static final String OPSTR_READ_DEVICE_IDENTIFIERS = "android:read_device_identifiers";
    /**
     * The int is taken as it stands; it is paired with the opstr above only by the shared name
     * suffix.
     */
    public static final int OP_READ_DEVICE_IDENTIFIERS = 89;

    /**
     * The opstr of each op backed by a runtime permission: the platform's private int[]
     * RUNTIME_PERMISSION_OPS read by reflection and named with opToPublicName. Empty if either is
     * unavailable.
     */
    public static final String[] RUNTIME_PERMISSION_OPS = readRuntimePermissionOps();

    /**
     * opstr to a description, for ops whose permission gives no label.
     */
    public static final Map<String, String> mOpSummary = new HashMap<>();

    /**
     * Runs once, from the static field initialiser, so any reflective failure is paid at class
     * load and is never retried.
     */
    private static String[] readRuntimePermissionOps() {
        try {
            // getDeclaredField is used because the field is not public, and setAccessible is
            // needed before it can be read; if either call is refused, the catch below takes over.
            Field field = AppOpsManager.class.getDeclaredField("RUNTIME_PERMISSION_OPS");
            field.setAccessible(true);
            // The receiver is null because the field is static; a field of another type fails the
            // cast and is also caught.
            int[] ops = (int[]) field.get(null);
            // getMethod finds only public methods, so if opToPublicName is absent or not public it
            // throws, and the result is the empty array.
            Method opToPublicName = AppOpsManager.class.getMethod("opToPublicName", int.class);
            // One slot per op code, in the same order; for example, an array of three codes gives
            // three opstrs, with the first name for the first code.
            String[] result = new String[ops.length];
            for (int i = 0; i < ops.length; i++) {
                // Also called on a null receiver, since the method is static.
                result[i] = (String) opToPublicName.invoke(null, ops[i]);
            }
            return result;
        } catch (Throwable th) {
            th.printStackTrace();
            // An empty array rather than null, so readers can loop over RUNTIME_PERMISSION_OPS
            // without a null check; it then holds no opstr at all.
            return new String[0];
        }
    }

    static {
        // Keys must match the platform opstr spelling exactly, because entries are found by opstr;
        // HashMap.get returns null for an opstr that has no entry here. final fixes only the
        // reference, and the map stays mutable.
        mOpSummary.put("android:coarse_location", "大致位置");
        mOpSummary.put("android:fine_location", "精确位置");
        mOpSummary.put("android:gps", "GPS定位");
        mOpSummary.put("android:vibrate", "振动");
        mOpSummary.put("android:read_contacts", "读取联系人");
        mOpSummary.put("android:write_contacts", "修改联系人");
        mOpSummary.put("android:read_call_log", "读取通话记录");
        mOpSummary.put("android:write_call_log", "修改通话记录");
        mOpSummary.put("android:read_calendar", "读取日历");
        mOpSummary.put("android:write_calendar", "修改日历");
        mOpSummary.put("android:wifi_scan", "WLAN扫描");
        mOpSummary.put("android:post_notification", "发送通知");
        mOpSummary.put("android:neighboring_cells", "附近基站信息");
        mOpSummary.put("android:call_phone", "拨打电话");
        mOpSummary.put("android:read_sms", "读取短信");
        mOpSummary.put("android:write_sms", "写入短信");
        mOpSummary.put("android:receive_sms", "接收短信");
        mOpSummary.put("android:receive_emergency_broadcast", "接收紧急广播");
        mOpSummary.put("android:receive_mms", "接收彩信");
        mOpSummary.put("android:receive_wap_push", "接收WAP推送");
        mOpSummary.put("android:send_sms", "发送短信");
        mOpSummary.put("android:read_icc_sms", "读取SIM卡短信");
        mOpSummary.put("android:write_icc_sms", "写入SIM卡短信");
        mOpSummary.put("android:write_settings", "修改系统设置");
        mOpSummary.put("android:system_alert_window", "显示悬浮窗");
        mOpSummary.put("android:access_notifications", "读取通知");
        mOpSummary.put("android:camera", "相机");
        mOpSummary.put("android:record_audio", "录音");
        mOpSummary.put("android:play_audio", "播放音频");
        mOpSummary.put("android:read_clipboard", "读取剪贴板");
        mOpSummary.put("android:write_clipboard", "修改剪贴板");
        mOpSummary.put("android:take_media_buttons", "使用媒体按键");
        mOpSummary.put("android:take_audio_focus", "获取音频焦点");
        mOpSummary.put("android:audio_master_volume", "主音量");
        mOpSummary.put("android:audio_voice_volume", "通话音量");
        mOpSummary.put("android:audio_ring_volume", "铃声音量");
        mOpSummary.put("android:audio_media_volume", "媒体音量");
        mOpSummary.put("android:audio_alarm_volume", "闹钟音量");
        mOpSummary.put("android:audio_notification_volume", "通知音量");
        mOpSummary.put("android:audio_bluetooth_volume", "蓝牙音量");
        mOpSummary.put("android:wake_lock", "保持唤醒");
        mOpSummary.put("android:monitor_location", "持续定位");
        mOpSummary.put("android:monitor_location_high_power", "高耗电持续定位");
        // Each key appears only once in this block; put replaces an existing value, so repeating a
        // key would keep only the later description.
        mOpSummary.put("android:get_usage_stats", "查看使用情况");
        mOpSummary.put("android:mute_microphone", "麦克风静音");
        mOpSummary.put("android:toast_window", "显示提示消息");
        mOpSummary.put("android:project_media", "投射媒体（录屏）");
        mOpSummary.put("android:activate_vpn", "激活VPN");
        mOpSummary.put("android:write_wallpaper", "设置壁纸");
        mOpSummary.put("android:assist_structure", "助手读取屏幕内容");
        mOpSummary.put("android:assist_screenshot", "助手截屏");
        mOpSummary.put("android:read_phone_state", "读取手机状态");
        mOpSummary.put("android:add_voicemail", "添加语音信箱");
        mOpSummary.put("android:use_sip", "使用SIP网络电话");
        mOpSummary.put("android:process_outgoing_calls", "处理拨出电话");
        mOpSummary.put("android:use_fingerprint", "使用指纹");
        mOpSummary.put("android:body_sensors", "身体传感器");
        mOpSummary.put("android:read_cell_broadcasts", "读取小区广播");
        mOpSummary.put("android:mock_location", "模拟位置");
        mOpSummary.put("android:read_external_storage", "读取外部存储");
        mOpSummary.put("android:write_external_storage", "写入外部存储");
        mOpSummary.put("android:turn_screen_on", "点亮屏幕");
        mOpSummary.put("android:get_accounts", "获取账户");
        mOpSummary.put("android:run_in_background", "后台运行");
        mOpSummary.put("android:audio_accessibility_volume", "无障碍音量");
        mOpSummary.put("android:read_phone_numbers", "读取本机号码");
        mOpSummary.put("android:request_install_packages", "安装未知应用");
        mOpSummary.put("android:picture_in_picture", "画中画");
        mOpSummary.put("android:instant_app_start_foreground", "免安装应用前台服务");
        mOpSummary.put("android:answer_phone_calls", "接听电话");
        mOpSummary.put("android:run_any_in_background", "任意后台运行");
        mOpSummary.put("android:change_wifi_state", "更改WLAN状态");
        mOpSummary.put("android:request_delete_packages", "请求卸载应用");
        mOpSummary.put("android:bind_accessibility_service", "绑定无障碍服务");
        mOpSummary.put("android:accept_handover", "接续其他应用的通话");
        mOpSummary.put("android:manage_ipsec_tunnels", "管理IPsec隧道");
        mOpSummary.put("android:start_foreground", "启动前台服务");
        mOpSummary.put("android:bluetooth_scan", "蓝牙扫描");
        mOpSummary.put("android:use_biometric", "使用生物识别");
        mOpSummary.put("android:activity_recognition", "身体活动识别");
        mOpSummary.put("android:sms_financial_transactions", "短信付费交易");
        mOpSummary.put("android:read_media_audio", "读取音频文件");
        mOpSummary.put("android:write_media_audio", "修改音频文件");
        mOpSummary.put("android:read_media_video", "读取视频文件");
        mOpSummary.put("android:write_media_video", "修改视频文件");
        mOpSummary.put("android:read_media_images", "读取图片文件");
        mOpSummary.put("android:write_media_images", "修改图片文件");
        mOpSummary.put("android:legacy_storage", "旧版存储模式");
        mOpSummary.put("android:access_accessibility", "访问无障碍功能");
        // This is the same opstr as OPSTR_READ_DEVICE_IDENTIFIERS above, so the op declared in
        // this class also has a description.
        mOpSummary.put("android:read_device_identifiers", "读取设备标识");
        mOpSummary.put("android:access_media_location", "读取媒体文件位置");
        mOpSummary.put("android:query_all_packages", "查询所有应用");
        mOpSummary.put("android:manage_external_storage", "管理所有文件");
        mOpSummary.put("android:interact_across_profiles", "跨用户资料互动");
        mOpSummary.put("android:activate_platform_vpn", "激活平台VPN");
        mOpSummary.put("android:loader_usage_stats", "加载器使用统计");
        mOpSummary.put("android:auto_revoke_permissions_if_unused", "未使用时自动撤销权限");
        mOpSummary.put("android:auto_revoke_managed_by_installer", "由安装器管理自动撤销");
        mOpSummary.put("android:no_isolated_storage", "不使用隔离存储");
        mOpSummary.put("android:phone_call_microphone", "通话中使用麦克风");
        mOpSummary.put("android:phone_call_camera", "通话中使用相机");
        mOpSummary.put("android:record_audio_hotword", "热词录音");
        mOpSummary.put("android:manage_ongoing_calls", "管理进行中的通话");
        mOpSummary.put("android:manage_credentials", "管理凭据");
        mOpSummary.put("android:use_icc_auth_with_device_identifier", "使用设备标识进行SIM卡认证");
        mOpSummary.put("android:record_audio_output", "录制音频输出");
        mOpSummary.put("android:schedule_exact_alarm", "设置精确闹钟");
        // The _source variants are separate opstrs from fine_location and coarse_location, so they
        // need entries of their own.
        mOpSummary.put("android:fine_location_source", "精确位置来源");
        mOpSummary.put("android:coarse_location_source", "大致位置来源");
        mOpSummary.put("android:manage_media", "管理媒体文件");
        mOpSummary.put("android:bluetooth_connect", "连接蓝牙设备");
        mOpSummary.put("android:uwb_ranging", "超宽带测距");
        mOpSummary.put("android:activity_recognition_source", "身体活动识别来源");
        mOpSummary.put("android:bluetooth_advertise", "蓝牙广播");
        mOpSummary.put("android:record_incoming_phone_audio", "录制来电音频");
        mOpSummary.put("android:nearby_wifi_devices", "附近的WLAN设备");
        mOpSummary.put("android:establish_vpn_service", "建立VPN服务");
        mOpSummary.put("android:establish_vpn_manager", "建立VPN管理");
        mOpSummary.put("android:access_restricted_settings", "访问受限设置");
        mOpSummary.put("android:receive_ambient_trigger_audio", "接收环境触发音频");
        mOpSummary.put("android:receive_explicit_user_interaction_audio", "接收用户交互音频");
        mOpSummary.put("android:run_user_initiated_jobs", "运行用户发起的任务");
        mOpSummary.put("android:read_media_visual_user_selected", "读取用户选择的图片和视频");
        mOpSummary.put("android:system_exempt_from_suspension", "免于被暂停");
        mOpSummary.put("android:system_exempt_from_dismissible_notifications", "通知不可清除");
        mOpSummary.put("android:read_write_health_data", "读写健康数据");
        mOpSummary.put("android:foreground_service_special_use", "特殊用途前台服务");
        mOpSummary.put("android:system_exempt_from_power_restrictions", "免于电源限制");
        mOpSummary.put("android:system_exempt_from_hibernation", "免于休眠");
        mOpSummary.put("android:system_exempt_from_activity_bg_start_restriction", "免于后台启动限制");
        mOpSummary.put("android:capture_consentless_bugreport_on_userdebug_build", "免确认抓取错误报告");
        mOpSummary.put("android:use_full_screen_intent", "全屏通知");
        // The sandboxed camera and audio ops are distinct keys from camera and record_audio, so
        // each one gets its own description.
        mOpSummary.put("android:camera_sandboxed", "沙盒相机");
        mOpSummary.put("android:record_audio_sandboxed", "沙盒录音");
        mOpSummary.put("android:receive_sandbox_trigger_audio", "接收沙盒触发音频");
        mOpSummary.put("android:create_accessibility_overlay", "创建无障碍悬浮层");
        mOpSummary.put("android:media_routing_control", "媒体路由控制");
        mOpSummary.put("android:enable_mobile_data_by_user", "用户开启移动数据");
        mOpSummary.put("android:rapid_clear_notifications_by_listener", "通知监听器快速清除通知");
        mOpSummary.put("android:read_system_grammatical_gender", "读取系统语法性别");
        mOpSummary.put("android:archive_icon_overlay", "归档应用图标标记");
        mOpSummary.put("android:unarchival_support", "恢复归档应用");
        mOpSummary.put("android:emergency_location", "紧急定位");
        // The map is complete once class initialisation finishes, and the JVM finishes that before
        // any other thread can use the class.
        mOpSummary.put("android:receive_sensitive_notifications", "接收敏感通知");
    }
}
